/*
 * End-to-end tests of the account, auth, settings and device flows, run through the app model
 * against the test backend under Robolectric. Each test sends user or system events. It then waits
 * on the output streams, the issued commands, the data store or the backend's own state. Helpers
 * log out or log in again where a test needs a known token state. Reflection reads private backend
 * fields to inspect or change the server's state.
 */
package com.talsatro.perfectgym

import android.content.Intent
import com.talsatro.perfectgym.auth.authAppModel
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.System.FirebasePush
import com.talsatro.perfectgym.data.AppEvent.User.Account.*
import com.talsatro.perfectgym.data.AppEvent.User.Auth.*
import com.talsatro.perfectgym.data.AppEvent.User.Settings.*
import com.talsatro.perfectgym.entitiesendpoint.requests.*
import gymbackend.GymBackend
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.URL

class AccountJobsTest : AppTest() {
    /**
     * A getter, so every access asks DI for the store again.
     */
    private val store get() = DI.providePerfectGymDataStore()
    /**
     * Waits for a Navigate command to the given screen.
     */
    private fun navigated(screen: Screen) = awaitCommand<Navigate> { it.screen == screen }
    @Suppress("UNCHECKED_CAST")
    private fun <T> backendField(name: String) = GymBackend::class.java.getDeclaredField(name).apply { isAccessible = true }.get(backend) as T
    /**
     * Waits until the token is gone, so the next step starts signed out.
     */
    private fun loggedOut() {
        logout()
        waitFor("the token cleared") { store.token == null }
    }
    private fun relogin() {
        loggedOut(); login()
        waitFor("the token saved") { store.token != null }
    }

    @Test
    fun `an email check goes to the screen for the address`() {
        // Each address stands for a backend account in a different state. Each navigation is
        // awaited before the next address is sent.
        mapOf(ANNA to Screen.PASSWORD, "jan@example.com" to Screen.REGISTRATION, "nobody@example.com" to Screen.ONLINE_JOIN,
                "frank@example.com" to Screen.NO_PASSWORD).forEach { (email, screen) ->
            send(EmailProvided(email))
            navigated(screen)
        }
    }

    @Test
    fun `a login saves the token, fills the database and goes home`() {
        loggedOut()
        // Clearing the commands keeps a Navigate from earlier steps from satisfying the wait.
        commands.clear()
        send(Login(ANNA, ANNA_PASSWORD))
        navigated(Screen.HOME)
        waitFor { store.token != null }
        assertEquals(ANNA, output.account.userAccountS.await { it.isNotNull() }.value?.email)
        // 101 is the remote id of this member's membership on the backend.
        assertTrue(output.account.allRemoteAccountsS.await { it.isNotEmpty() }.any { it.remoteId == 101L })
    }

    @Test
    fun `empty or malformed fields give the app's message without the API, a wrong password the backend's`() {
        // The empty and blank values give "required", and the two malformed ones give "not valid",
        // so each message is expected exactly twice.
        send(Login("", "x"), Login("anna@example", "x"), ResetPassword(" "), ResetPassword("anna"))
        for (message in listOf("Email is required", "Email is not valid")) waitFor { commands.count { it == Notify(message) } == 2 }
        // No auth path in the logs shows that the invalid fields never reached the API.
        assertTrue(ShadowLog.getLogs().none { "/auth/" in it.msg })
        send(Login(ANNA, "wrong-password"))
        awaitCommand<Notify> { it.message == "Invalid password" }
    }

    @Test
    fun `a registration saves the token and asks to confirm the email, whose link can be sent again`() {
        loggedOut()
        send(Register("Nina", "Nowak", "nina@example.com", "nina1234"))
        navigated(Screen.CONFIRM_EMAIL)
        waitFor { store.token != null }
        send(ResendConfirmationLink)
        awaitCommand<Notify> { it.message == DI.translate(R.string.android_resend_email_succeded) }
    }

    @Test
    fun `a login with a blank email, or a confirmation link asked for before any token, leaves nothing in progress`() {
        // Builds the auth model directly with API stubs that never answer, so a true in-progress
        // value would stay. Seeing only false shows that neither event started a call.
        val events = PublishSubject.create<AppEvent.User.Auth>()
        val none = { _: String -> Single.never<EmptyResponse>() }
        val auth = authAppModel(events, Observable.never(), none, none, { Single.never() }, { _, _, _, _ -> Single.never() },
                { _, _ -> Single.never() }, none, null)
        val inProgress = auth.output.authInProgressS.test()
        events.onNext(Login("", "x"))
        events.onNext(ResendConfirmationLink)
        inProgress.assertValues(false)
    }

    @Test
    fun `a password reset shows its success screen`() {
        send(ResetPassword(ANNA))
        navigated(Screen.RESET_PASSWORD_SUCCESS)
    }

    @Test
    fun `an account deletion is requested`() {
        login()
        // Subscribing before the send keeps the success from being missed.
        val success = output.auth.deleteAccountSuccess.test()
        send(RequestAccountDelete)
        waitFor { success.valueCount() == 1 }
        // The backend's mail endpoint shows the deletion request that went to this address.
        assertTrue(URL("${backend.baseUrl}mail?to=$ANNA").readText().contains("request to delete"))
    }

    @Test
    fun `a logout clears the token and the data and goes to sign-in`() {
        relogin()
        commands.clear()
        logout()
        waitFor { store.token == null }
        // Logging out must also empty the stored memberships.
        output.account.allRemoteAccountsS.await("no memberships") { it.isEmpty() }
        navigated(Screen.EMAIL)
    }

    @Test
    fun `join online opens the browser`() {
        val url = output.onlineJoin.urlS.await()
        send(JoinOnline(url))
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()?.run { action == Intent.ACTION_VIEW && dataString == url } == true }
    }

    @Test
    fun `a device token registers the device`() {
        relogin()
        send(AppEvent.System.NewDeviceToken("t6-device"))
        // Waits for the saved registration id, then checks that the store and the backend's
        // devices map both hold it.
        val id = awaitCommand<SaveRegistrationId> { it.registrationId != null }.registrationId!!
        waitFor { store.registrationId == id && id in backendField<Map<String, *>>("devices") }
    }

    @Test
    fun `a firebase push notifies its message and syncs the data when asked`() {
        login()
        send(FirebasePush("Class moved", false))
        waitFor { ShadowToast.getTextOfLatestToast() == "Class moved" }
        val api = DI.providePerfectGymApi()
        // The settings change on the backend through a separate login. Only a sync can bring 17
        // into the app, and the first push, with false, only shows its toast.
        val token = api.login(ANNA, ANNA_PASSWORD).blockingGet().token!!
        api.updateAccountNotificationsSettings(token, UpdateAccountNotificationsSettingsParams(true, 17, true, false)).blockingGet()
        send(FirebasePush(null, true))
        output.settings.notificationsSettingsS.await("the new settings") { it.reminderMinutesBefore == 17 }
    }

    @Test
    fun `switching the membership brings its data`() {
        login()
        // Discovering a second membership, 601, lets the loop check that selecting each membership
        // loads that membership's own referrals.
        send(DiscoverRemoteAccount(ApiDiscoverRemoteAccountsParams(1, "anna.work@example.com")))
        output.account.activeRemoteAccountsS.await("two memberships") { it.size == 2 }
        for (id in listOf(601L, 101L)) {
            send(SelectRemoteAccount(id))
            output.account.selectedRemoteAccountS.await("$id selected") { it.value?.remoteId == id }
            output.referrals.referralsDetailsS.await("$id's referrals") { it.value?.remoteId == id }
        }
    }

    @Test
    fun `settings and units change and persist`() {
        login()
        val settings = output.settings.notificationsSettingsS.await()
        send(UpdateNotificationsSettings(settings.copy(reminderMinutesBefore = 45)))
        output.settings.notificationsSettingsS.await("the changed settings") { it.reminderMinutesBefore == 45 }
        val units = Units("mi", "lb")
        send(UpdateUnits(units))
        waitFor { store.units == units }
    }

    @Test
    fun `a token the backend no longer knows signs out without an error dialog`() {
        login()
        // Clearing the backend's tokens makes the app's token unknown. The refresh call then
        // fails, and the app must sign out without showing a dialog.
        backendField<MutableMap<*, *>>("tokens").clear()
        send(AppEvent.User.Refresh(DataType.All))
        output.account.userAccountS.await("no account") { it.isNull() }
        awaitCommand<SaveToken> { it.token == null }
        navigated(Screen.EMAIL)
        assertTrue(commands.none { it is ShowDialog })
    }
}
