/*
 * Wires the app at process start. Long-lived objects are created once and captured by provider
 * lambdas: the database, data store, API client, repository and device managers. Helpers such as
 * DelayProvider, QrCodeUtils and AlarmUtils are built anew on each provider call. The app model is
 * first requested only after all providers in this method are assigned. The device streams are
 * then subscribed into its event relay.
 */
package com.talsatro.perfectgym

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import com.talsatro.perfectgym.api.createPerfectGymApi
import com.talsatro.perfectgym.appupdate.AppUpdateProvider
import com.talsatro.perfectgym.classes.reminder.ReminderManager
import com.talsatro.perfectgym.config.Config
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.data.repo.DelayProvider
import com.talsatro.perfectgym.datastore.PerfectGymDataStore
import com.talsatro.perfectgym.db.PerfectGymDb
import com.talsatro.perfectgym.util.AlarmUtils
import com.talsatro.perfectgym.util.AlertPresenter
import com.talsatro.perfectgym.util.AndroidLocationManager
import com.talsatro.perfectgym.util.AndroidNetworkStatusPublisher
import com.talsatro.perfectgym.util.AndroidPermissionsManager
import com.talsatro.perfectgym.util.AndroidPhotosManager
import com.talsatro.perfectgym.util.LogLevel
import com.talsatro.perfectgym.util.QrCodeUtils
import com.talsatro.perfectgym.util.Translator
import com.talsatro.perfectgym.util.alarmSettingsOpener
import com.talsatro.perfectgym.util.appEvaluator
import com.talsatro.perfectgym.util.log
import com.talsatro.perfectgym.util.put
import com.talsatro.perfectgym.util.showDialog
import com.talsatro.perfectgym.util.startActivity
import com.talsatro.perfectgym.util.subscribeForever
import org.threeten.bp.ZoneId
import java.text.Collator
import java.util.Locale
import java.util.UUID

/**
 * The start: assigns DI's providers, builds the app model and hands the device's publishers on to its events.
 * The API base URL is the `perfectgym.apiBaseUrl` system property when set, else the api_base_url setting.
 */
class PGApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val config = Config(System.getProperty("perfectgym.apiBaseUrl") ?: getString(R.string.api_base_url),
                resources.getBoolean(R.bool.is_universal_app))
        val db = PerfectGymDb(this)
        val dataStore = PerfectGymDataStore(this)
        // The same user-agent text is built again for provideUserAgentHeader below. Changing one
        // without the other makes them differ.
        val api = createPerfectGymApi(config, "PerfectGym/1 Android ${android.os.Build.VERSION.RELEASE}", DI.provideApiPerformanceLogger())
        val dataRepo = DataRepo(api, db)
        val location = AndroidLocationManager(this)
        val network = AndroidNetworkStatusPublisher(this)
        val photos = AndroidPhotosManager(this)
        // Strings come from the application's resources, not from an activity's.
        val translator = Translator { getString(it) }
        // Every level other than ERROR is written at INFO, all under one tag.
        DI.provideLogger = { { message, level -> Log.println(if (level == LogLevel.ERROR) Log.ERROR else Log.INFO, "PerfectGym", message) } }
        DI.provideApplication = { this }
        DI.provideConfig = { config }
        DI.provideTranslator = { translator }
        // Locale, collator and time zone are read on each provider call, so a later change of
        // system settings reaches later callers.
        DI.provideLocale = { Locale.getDefault() }
        DI.provideCollator = { Collator.getInstance(Locale.getDefault()) }
        DI.provideTimeZoneId = { ZoneId.systemDefault() }
        DI.provideUserAgentHeader = { "PerfectGym/1 Android ${android.os.Build.VERSION.RELEASE}" }
        DI.providePerfectGymDb = { db }
        DI.providePerfectGymDataStore = { dataStore }
        DI.providePerfectGymApi = { api }
        DI.provideDataRepo = { dataRepo }
        DI.provideDelayProvider = { DelayProvider() }
        DI.providePerfectGymQrCodeUtils = { QrCodeUtils() }
        DI.provideAlarmUtils = { AlarmUtils(this) }
        DI.provideFirebaseAnalytics = { FirebaseAnalytics.getInstance(this) }
        // One object backs both publisher and requester here, as photos and location do below. A
        // request and its result therefore meet in the same manager.
        DI.providePermissionsPublisher = { AndroidPermissionsManager }
        DI.providePermissionsRequester = { AndroidPermissionsManager }
        DI.providePhotosPublisher = { photos }
        DI.providePhotoRequester = { photos }
        DI.provideLocationRequester = { location }
        DI.provideLocationPublisher = { location }
        DI.provideNetworkStatusPublisher = { network }
        // The toast uses the live activity if there is one, else the application context.
        DI.provideNotifier = { { message: String -> Toast.makeText(currentContext(), message, Toast.LENGTH_LONG).show() } }
        // The back-stack flags are ignored. Navigating only records the screen and shows its name.
        DI.provideNavigator = { { screen, _, _ -> MainActivity.show(screen) } }
        DI.provideBrowser = { { url -> startActivity(this, Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
        // These copy the browser lambda as it is at this point. Reassigning provideBrowser later
        // would not change them.
        DI.provideInstagramBrowser = DI.provideBrowser
        DI.provideIntegrationAuthorizer = DI.provideBrowser
        DI.provideSharer = { { text -> startActivity(this, Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)) } }
        DI.provideDialogPresenter = { { dialog -> showDialog(dialog.title, dialog.message) } }
        // Alerts are dialogs with no title.
        DI.provideAlertPresenter = { AlertPresenter { showDialog(null, it) } }
        DI.provideAppEvaluator = { appEvaluator(this) }
        DI.provideAlarmSettingsOpener = { alarmSettingsOpener(this) }
        // Built once outside the lambda, so every caller schedules through the same manager.
        val reminderManager = ReminderManager(this)
        DI.provideReminderManager = { reminderManager }
        // The store's in-app update service can't be had here: a plain stand-in that opens the app's store page.
        DI.provideAppUpdateProvider = { object : AppUpdateProvider {
            /**
             * Starting an update does what EvaluateApp does. Completing has nothing to install and
             * only logs.
             */
            override fun startUpdate() = appEvaluator(this@PGApplication).evaluate()
            override fun completeUpdate() = log("in-app update: nothing downloaded to install")
        } }
        // No push service here: the device token is made once on the device and kept.
        DI.provideFirebaseTokenRequester = { {
            val prefs = getSharedPreferences("device", MODE_PRIVATE)
            val token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            DI.provideAppModel().events.put(AppEvent.System.NewDeviceToken(token))
        } }

        // Each device stream is subscribed for the life of the process and mapped to a System
        // event. The model thus receives permission, photo, location and network changes as
        // ordinary events.
        val events = DI.provideAppModel().events
        AndroidPermissionsManager.changeS.map { AppEvent.System.PermissionUpdate(it) }.subscribeForever(events)
        photos.pickedPhotoS.map { AppEvent.System.PhotoPicked(it) }.subscribeForever(events)
        location.locationS.map { AppEvent.System.LocationUpdate(it) }.subscribeForever(events)
        network.isAvailableS.map { AppEvent.System.NetworkStatusUpdate(it) }.subscribeForever(events)
    }

    /**
     * Falls back to the application once MainActivity's onDestroy has cleared currentActivity.
     */
    private fun currentContext(): android.content.Context = com.talsatro.perfectgym.util.currentActivity ?: this
}
