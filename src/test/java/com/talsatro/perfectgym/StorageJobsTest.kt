/*
 * Tests storage: a repository fetch fills the database from the API, a write to the database shows
 * in the next emission, and the data store's saved session and club selection start a new app
 * model on the home screen. Before each test the account is signed out and in again, and the test
 * waits until the token has been saved.
 */
package com.talsatro.perfectgym

import com.jakewharton.rxrelay2.PublishRelay
import com.talsatro.perfectgym.appresult.DbLoadResult.Success
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbPushNotification
import com.talsatro.perfectgym.data.Navigate
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.datastore.PerfectGymDataStore
import com.talsatro.perfectgym.db.PerfectGymDb
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.optional
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

class StorageJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        logout()
        login()
        // The token is saved asynchronously, so the test waits for it.
        waitFor("the saved token") { PerfectGymDataStore(app).token != null }
    }

    @Test
    fun `a fetch fills the database from the backend and a write shows in the next emission`() {
        val token = PerfectGymDataStore(app).token!!
        val api = DI.providePerfectGymApi()
        // Reads the notifications straight from the API, to have the list expected in the
        // database.
        val held = api.sync(token, DataType.Notifications, null, null).blockingGet().pushNotifications!!
        val db = PerfectGymDb(app, null)
        // Each emission is cast to Success; a failure throws a ClassCastException.
        val seen = db.pushNotificationsS().map { (it as Success).data }.test()
        // An optional holding null, passed for both remaining filter arguments.
        val none = Observable.just(Optional<Long>(null))
        val trigger = PublishRelay.create<Unit>()
        DataRepo(api, db).fetchData(DataType.Notifications, Observable.just(token.optional), none, none, trigger).streamS.test()
        trigger.accept(Unit)
        // The first emission is the empty table; the second is the fetched list, newest first.
        seen.awaitCount(2)
        assertEquals(listOf(emptyList<DbPushNotification>(), held.sortedByDescending { it.date }), seen.values())
        val unread = held.first { !it.isRead }
        db.markNotificationAsRead(unread.id).blockingAwait()
        // Marking one as read must produce a third emission showing it read.
        seen.awaitCount(3)
        assertTrue(seen.values()[2].first { it.id == unread.id }.isRead)
    }

    @Test
    fun `the session and a saved selection survive a restart`() {
        // The order 2 then 1 must be kept as sent.
        send(AppEvent.User.SelectClubIdList(listOf(2L, 1L)))
        waitFor("the saved clubs") { PerfectGymDataStore(app).selectedClubIds == listOf(2L, 1L) }
        val s = PerfectGymDataStore(app)
        val db = PerfectGymDb(app, null)
        val started = CopyOnWriteArrayList<AppCommand>()
        // Builds a second app model from the saved values alone, collecting its commands in
        // started; use closes it when the block ends.
        PGAppModelImpl(db, DI.providePerfectGymApi(), DataRepo(DI.providePerfectGymApi(), db), DI.providePerfectGymQrCodeUtils(),
                DI.provideAlarmUtils(), { started.add(it) }, s.token, s.registrationId, s.selectedClubsFilter, s.selectedClubIds,
                s.selectedClubIdForProducts, s.selectedClubIdForTrainers, s.selectedActivityTypes, s.units,
                s.facebookDisabledDialogShown, Schedulers.single()).use {
            // Starting from the saved token is expected to navigate straight to home.
            waitFor("home") { Navigate(Screen.HOME, true, false) in started }
        }
    }
}
