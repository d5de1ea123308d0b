// Stand-in for the RxPaparazzo library (not served by any registry here): picks one image through Android's own
// camera or gallery intent and its activity result, crops it to the options' aspect ratio and saves it as a JPEG.
package com.miguelbcr.ui.rx_paparazzo2

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.yalantis.ucrop.UCrop
import io.reactivex.Observable
import java.io.File

object RxPaparazzo {
    private lateinit var application: Application
    private var requests = 0

    fun register(application: Application) {
        this.application = application
    }

    fun single(activity: ComponentActivity) = Request(activity, null)

    class Request(private val activity: ComponentActivity, private val options: UCrop.Options?) {
        fun crop(options: UCrop.Options) = Request(activity, options)

        fun usingCamera(): Observable<Response> = pick(Intent(MediaStore.ACTION_IMAGE_CAPTURE))

        fun usingGallery(): Observable<Response> = pick(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))

        private fun pick(intent: Intent): Observable<Response> = Observable.create { emitter ->
            val launcher = activity.activityResultRegistry.register("rx_paparazzo_${requests++}",
                    ActivityResultContracts.StartActivityForResult()) { result ->
                val bitmap = result.data?.takeIf { result.resultCode == Activity.RESULT_OK }?.let { data ->
                    data.data?.let { uri -> application.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }
                            ?: @Suppress("DEPRECATION") (data.extras?.get("data") as? Bitmap)
                }
                emitter.onNext(Response(result.resultCode, bitmap?.let { save(crop(it)) }))
                emitter.onComplete()
            }
            emitter.setCancellable { launcher.unregister() }
            launcher.launch(intent)
        }

        /** The largest centred part of [bitmap] with the options' aspect ratio. */
        private fun crop(bitmap: Bitmap): Bitmap {
            val (x, y) = options?.aspectRatio ?: return bitmap
            val width = minOf(bitmap.width.toFloat(), bitmap.height * x / y).toInt()
            val height = minOf(bitmap.height.toFloat(), bitmap.width * y / x).toInt()
            return Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
        }

        private fun save(bitmap: Bitmap) = File.createTempFile("photo", ".jpg", application.cacheDir).also { file ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }

    /** [file] is the cropped photo, or null when nothing was picked. */
    class Response(val resultCode: Int, val file: File?)
}
