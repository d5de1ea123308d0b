/*
 * Exercises the Android side of the app: permission requests, photo picking, the connectivity
 * stream and the API's log line. Before each test a MainActivity is built by Robolectric, so
 * activity results have an activity to land on, and every event entering the app model is
 * recorded. That record also holds events the app raises itself, such as the PermissionUpdate that
 * answers a request.
 */
package com.talsatro.perfectgym

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.RequestPermissions
import com.talsatro.perfectgym.data.StartLocationUpdates
import com.talsatro.perfectgym.util.LifecycleCallbackType
import com.talsatro.perfectgym.util.Permission
import com.talsatro.perfectgym.util.PermissionChange
import com.talsatro.perfectgym.util.PhotoSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class DeviceJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<AppEvent>()
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        model.events.subscribe { events.add(it) }
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun `location permission comes back as the device says and when granted starts location updates`() {
        send(AppEvent.System.ScreenLifecycle(Screen.CLUBS, LifecycleCallbackType.RESUME))
        awaitCommand<RequestPermissions> { it.permissions == listOf(Permission.LOCATION) }
        // Waits for the first answer to the request before clearing commands, so the counts below
        // start from empty.
        waitFor { events.any { it is AppEvent.System.PermissionUpdate } }
        commands.clear()
        // Denies and then grants; each request must come back as a PermissionUpdate whose granted
        // flag matches the device.
        for (granted in listOf(false, true)) {
            shadowOf(app).run { if (granted) grantPermissions(ACCESS_FINE_LOCATION) else denyPermissions(ACCESS_FINE_LOCATION) }
            DI.providePermissionsRequester()(listOf(Permission.LOCATION))
            waitFor { AppEvent.System.PermissionUpdate(PermissionChange(ACCESS_FINE_LOCATION, granted, false)) in events }
        }
        awaitCommand<StartLocationUpdates>()
        // Exactly one StartLocationUpdates is expected, from the granted pass alone.
        assertEquals(1, commands.count { it == StartLocationUpdates })
        waitFor { shadowOf(app.getSystemService(LocationManager::class.java)).locationUpdateListeners.isNotEmpty() }
    }

    @Test
    fun `a photo picked from the gallery is cropped square and uploaded`() {
        login()
        val before = output.account.userAccountS.await().value!!.photoUrl
        val uri = Uri.parse("content://gallery/1")
        // A 60 by 40 image with a square crop gives width min(60, 40 × 1 / 1) = 40 and height
        // min(40, 60 × 1 / 1) = 40, cut from x = (60 − 40) / 2 = 10.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(app.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        send(AppEvent.User.Account.ChoosePhoto(PhotoSource.GALLERY))
        // Waits for the picker's gallery intent before answering it with the registered uri.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_GET_CONTENT }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The upload is seen as a photo URL that differs from the one before.
        val url = output.account.userAccountS.await("the new photo") { it.value?.photoUrl != before }.value!!.photoUrl!!
        val photo = ImageIO.read(URL(url))
        assertEquals(40 to 40, photo.width to photo.height)
    }

    @Test
    fun `a lost network reaches networkConnectivityS`() {
        // networkConnectivityS connects at its first subscriber: a change before that is lost
        output.networkConnectivityS.await("online") { it }
        // Calls onLost on every registered network callback.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        output.networkConnectivityS.await("offline") { !it }
    }

    @Test
    fun `an API call leaves a performance log line`() {
        // Logging out first forces a fresh login call, so a new log line is written; the pattern
        // requires status 200 and a duration.
        logout()
        login()
        assertTrue(ShadowLog.getLogsForTag("PerfectGym").any { it.msg.matches(Regex("API POST /auth/login 200 \\d+ ms")) })
    }
}
