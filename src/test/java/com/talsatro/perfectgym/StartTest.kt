/*
 * Boots MainActivity and follows one path through the app: the online-join URL arrives, login
 * leads to the home screen, a push message shows as a toast, and joining online opens the browser
 * with that URL. Robolectric's log is sent to standard output for the whole class.
 */
package com.talsatro.perfectgym

import android.content.Intent
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.util.currentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The start: the README's start command runs this test, which prints the app's log. */
class StartTest : AppTest() {
    companion object {
        @BeforeClass @JvmStatic
        fun printLog() {
            // Sends the log to standard output, so a run prints it.
            ShadowLog.stream = System.out
        }
    }

    @Test
    fun `app starts against the backend stand-in and its commands reach Android`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The app's current activity must be the one just built.
        assertEquals(activity, currentActivity)
        // The URL must point at the backend, and the same value is sent back later to join online.
        val url = output.onlineJoin.urlS.await("the online-join URL")
        assertTrue(url, url.startsWith(backend.baseUrl))

        login()
        waitFor("the home screen") { MainActivity.screen == Screen.HOME }

        send(AppEvent.System.FirebasePush("Your class starts soon", false))
        waitFor("a toast") { ShadowToast.getTextOfLatestToast() == "Your class starts soon" }

        send(AppEvent.User.Auth.JoinOnline(url))
        waitFor("the browser") { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The started activity's data must be the very URL sent.
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
    }
}
