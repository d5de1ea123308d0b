/*
 * Connects the app's streams to Android services. These include photo picking with cropping, GPS
 * location, default-network availability, dialogs and activity launches through currentActivity,
 * an OkHttp interceptor that logs call timing, and analytics for the app's opening. System
 * callbacks push location and network state into RxRelay relays, so subscribers see values only
 * after start() or after the first network callback. Small fun interfaces let other code notify,
 * alert, rate the app and open alarm settings without depending on Android types.
 */
package com.talsatro.perfectgym.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.data.repo.DelayProvider
import com.talsatro.perfectgym.datastore.PerfectGymDataStore
import com.talsatro.perfectgym.db.PerfectGymDb
import com.yalantis.ucrop.UCrop
import io.reactivex.Observable
import okhttp3.Interceptor
import okhttp3.Response

/** The activity on screen, set by the launcher activity. */
var currentActivity: Activity? = null

fun Context.getCompatColor(id: Int): Int = getColor(id)

/**
 * Copies the rxpermissions result into the app's own PermissionChange, so other code need not use
 * that library's type.
 */
val com.tbruyelle.rxpermissions2.Permission.change: PermissionChange
    get() = PermissionChange(name, granted, shouldShowRequestPermissionRationale)

/** The photo picked from [source] and cropped, or nothing when there is no activity or nothing was picked. */
fun getPhotoOrEmpty(activity: Activity?, source: PhotoSource, cropOptions: UCrop.Options): Observable<Photo> {
    // Picking needs a ComponentActivity. A null or any other kind of activity gives an empty
    // stream.
    val request = (activity as? ComponentActivity)?.let { RxPaparazzo.single(it).crop(cropOptions) } ?: return Observable.empty()
    // Cancelled picks and results without a file are filtered out, so a cancel emits nothing.
    return (if (source == PhotoSource.CAMERA) request.usingCamera() else request.usingGallery())
            .filter { it.resultCode == Activity.RESULT_OK && it.file != null }
            .map { Photo(it.file!!) }
}

interface LocationRequester {
    fun start()
    fun pause()
}

interface LocationPublisher {
    val locationS: Observable<Location>
}

/** Location updates from Android's LocationManager while started and while the location permission is granted. */
class AndroidLocationManager(private val context: Context) : LocationRequester, LocationPublisher, LocationListener {
    /**
     * A PublishRelay does not replay, so a subscriber gets only the fixes that arrive after it
     * subscribes.
     */
    override val locationS: PublishRelay<Location> = PublishRelay.create()
    private val manager = context.getSystemService(LocationManager::class.java)!!

    /**
     * Without fine-location permission, start does nothing and calling it again after the grant
     * begins updates. Updates come from GPS only, at most every 10 000 ms and after 10 m of
     * movement, on the main looper.
     */
    @SuppressLint("MissingPermission")
    override fun start() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 10f, this, context.mainLooper)
    }

    /**
     * removeUpdates drops the requests registered with this listener, so start and pause can be
     * paired repeatedly.
     */
    override fun pause() = manager.removeUpdates(this)

    override fun onLocationChanged(location: Location) = locationS.accept(location)
}

interface NetworkStatusPublisher {
    val isAvailableS: Observable<Boolean>
}

/** Whether the device has a default network, from Android's ConnectivityManager. */
class AndroidNetworkStatusPublisher(context: Context) : NetworkStatusPublisher, ConnectivityManager.NetworkCallback() {
    /**
     * The relay has no initial value, so nothing is emitted before the first callback. Later
     * subscribers get the latest state.
     */
    override val isAvailableS: BehaviorRelay<Boolean> = BehaviorRelay.create()

    init {
        context.getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(this)
    }

    override fun onAvailable(network: Network) = isAvailableS.accept(true)
    /**
     * Losing the default network sends false. When another network becomes the default,
     * onAvailable sends true again.
     */
    override fun onLost(network: Network) = isAvailableS.accept(false)
}

fun interface Notifier {
    fun notify(title: String, message: String)
}

fun interface AlertPresenter {
    fun present(message: String)
}

fun interface AppEvaluator {
    fun evaluate()
}

fun interface AlarmSettingsOpener {
    fun open()
}

/** Starts [intent] from the activity on screen, else as a new task of [context]. */
fun startActivity(context: Context, intent: Intent) =
        currentActivity?.startActivity(intent) ?: context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/**
 * With no activity on screen the message is only logged as a warning. The dialog's single OK
 * button just dismisses it.
 */
fun showDialog(title: String?, message: String) {
    val activity = currentActivity ?: return log("dialog without an activity: $message", LogLevel.WARN)
    AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
}

/**
 * Opens the store page for this package through a market URI.
 */
fun appEvaluator(context: Context) = AppEvaluator {
    startActivity(context, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
}

/**
 * Opens the system screen where the user allows exact alarms for this package, the permission that
 * AlarmUtils checks.
 */
fun alarmSettingsOpener(context: Context) = AlarmSettingsOpener {
    startActivity(context, Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}")))
}

/** Records each API call's path, status and duration in the app's log. */
class FirebasePerformanceInterceptor : Interceptor {
    /**
     * The start time is taken before proceed, so the duration covers the network round trip up to
     * the response headers. Dividing nanoseconds by 1 000 000 gives whole milliseconds, so 2 345
     * 678 ns logs as 2 ms. If proceed throws, nothing is logged.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        return chain.proceed(request).also {
            log("API ${request.method} ${request.url.encodedPath} ${it.code} ${(System.nanoTime() - start) / 1_000_000} ms", LogLevel.INFO)
        }
    }
}

/** Analytics: the app's opening, with whether a member is signed in and, after a short wait for the database, who. */
class EventLogger(private val db: PerfectGymDb, private val analytics: FirebaseAnalytics,
                  private val dataStore: PerfectGymDataStore, private val delayProvider: DelayProvider) {
    /**
     * signed_in comes from whether a token is stored. After the delay, take(1) reads only the
     * first account value. A result other than Success sets member_id to null.
     */
    fun logAppOpen() {
        analytics.setUserProperty("signed_in", (dataStore.token != null).toString())
        analytics.logEvent("app_open", null)
        delayProvider.delay(1_000).andThen(db.userAccountS().take(1))
                .subscribeForever { analytics.setUserProperty("member_id", (it as? com.talsatro.perfectgym.appresult.DbLoadResult.Success)?.data?.id?.toString()) }
    }
}
