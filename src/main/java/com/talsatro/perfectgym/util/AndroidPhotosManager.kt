/*
 * Turns photo-source requests into picked photos. Invoking it pushes a PhotoSource into a private
 * relay. The pipeline subscribed in the constructor fetches a photo for each request from the
 * current activity, using the crop options, and forwards it to pickedPhotoS, where callers listen.
 */
package com.talsatro.perfectgym.util

import android.app.Application
import com.talsatro.perfectgym.R
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.yalantis.ucrop.UCrop
import io.reactivex.Observable

class AndroidPhotosManager(application: Application) : (PhotoSource) -> Unit, PhotosPublisher {

    override val pickedPhotoS: Relay<Photo> = PublishRelay.create()

    private val requestS: PublishRelay<PhotoSource> = PublishRelay.create()

    /**
     * Square (1:1) crop, with the status bar, toolbar and active widgets all in the app accent
     * colour.
     */
    private val cropOptions = UCrop.Options().apply {
        withAspectRatio(1f, 1f)
        val accentColor = application.getCompatColor(R.color.colorAccent)
        setStatusBarColor(accentColor)
        setToolbarColor(accentColor)
        setActiveWidgetColor(accentColor)
    }

    init {
        // RxPaparazzo must be registered with the Application before any photo request runs
        // through it.
        RxPaparazzo.register(application)
        requestS.toPhotoS().subscribeForever(pickedPhotoS)
    }

    override fun invoke(source: PhotoSource) {
        log("ptsz AndroidPhotosManager.invoke() on ${Thread.currentThread().name}")
        requestS.accept(source)
    }

    /**
     * switchMap discards a pending pick when a newer request arrives, so only the latest request's
     * result reaches pickedPhotoS.
     */
    private fun Observable<PhotoSource>.toPhotoS(): Observable<Photo> = switchMap { source ->
        getPhotoOrEmpty(currentActivity, source, cropOptions)
    }

}
