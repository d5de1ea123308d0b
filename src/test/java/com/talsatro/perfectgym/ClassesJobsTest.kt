/*
 * Drives the classes screen model and the app model end to end against the backend that AppTest
 * starts, over real HTTP. Screen events go in through on() and app events through send(). Each
 * test then blocks on screen states or on output streams with await, which only sees values
 * emitted after the call. A small HTTP client made of http, token and future reads the backend
 * directly, so tests can pick upcoming classes and check booking state on the server apart from
 * the app. Screen tests call open() first, because it signs in, clears the favourites filters,
 * selects the classes module and resumes the screen.
 */
package com.talsatro.perfectgym

import android.app.AlarmManager
import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.classes.Classes
import com.talsatro.perfectgym.classes.Classes.Event.*
import com.talsatro.perfectgym.classes.booking.ClassesBookingFlow.State.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User
import com.talsatro.perfectgym.pt.PtCancellingFlow
import com.talsatro.perfectgym.util.LifecycleCallbackType.*
import com.talsatro.perfectgym.util.gson
import com.talsatro.perfectgym.util.toLocalDate
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.threeten.bp.LocalDate
import java.net.HttpURLConnection
import java.net.URL

class ClassesJobsTest : AppTest() {
    /**
     * Created lazily once per test instance, so every on() and state() call in one test reaches
     * the same classes model.
     */
    val screen by lazy { DI.provideClassesModel() }
    fun on(vararg e: Classes.Event) = e.forEach { screen.events.accept(it) }
    /**
     * Drives the main looper until a state emitted after this call satisfies p, and fails after 15
     * seconds through waitFor.
     */
    fun state(what: String, p: (Classes.State) -> Boolean) = screen.states.await(what, p)
    /**
     * Returns the whole bookings list, not the booking, once it holds an entry for id.
     */
    fun booking(id: Long) = output.classes.bookingsS.await("booking $id") { it.any { b -> b.classesId == id } }

    /**
     * Sends the token raw in the Authorization header, with no scheme prefix; null sends none.
     * Bodies of 400 and above are read from the error stream, so a refused call returns its body
     * instead of throwing. Using the default token triggers the lazy HTTP login below.
     */
    fun http(method: String, path: String, token: String? = anna) = (URL(backend.baseUrl + path).openConnection() as HttpURLConnection).run {
        requestMethod = method
        token?.let { setRequestProperty("Authorization", it) }
        (if (responseCode < 400) inputStream else errorStream).reader().readText()
    }
    /**
     * The call carries no token; the !! throws when the parsed reply has no token.
     */
    fun token(path: String) = gson.fromJson(http("POST", path, null), AuthorizeResponse::class.java).token!!
    /**
     * A session of the default member taken over HTTP once per test instance, separate from the
     * app's own login.
     */
    val anna by lazy { token("auth/login?email=$ANNA&password=$ANNA_PASSWORD") }

    /** The backend's classes of [name] from tomorrow on, as anna sees them. */
    fun future(name: String) = gson.fromJson(http("GET", "sync/Classes"), SyncData::class.java).classes!!
            .filter { it.name == name && it.startDate.toLocalDate() > LocalDate.now() }.sortedBy { it.startDate }

    /**
     * The favourites settings with all flags false come first, so settings left by an earlier test
     * in the same JVM do not narrow the list; module choice, CREATE and RESUME follow in the order
     * a real screen opening sends them.
     */
    fun open() {
        login()
        send(User.Settings.UpdateFavouritesSettings(DbFavouritesSettings(false, false, false)), User.ChooseModule(Module.CLASSES),
                AppEvent.System.ScreenLifecycle(Screen.CLASSES, CREATE), AppEvent.System.ScreenLifecycle(Screen.CLASSES, RESUME))
    }

    fun book(id: Long) {
        on(StartBooking(id))
        // Answering only after the booking Question for this exact id has appeared ties
        // BookingAnswer(true) to that question.
        state("the booking question") { (it.booking as? Question)?.let { q -> q.isBooking && q.classes.id == id } == true }
        on(BookingAnswer(true))
    }
    /**
     * Waits for the Summary state and returns it cast.
     */
    fun summary() = state("the summary") { it.booking is Summary }.booking as Summary

    @Test
    fun `classes screen shows the day's classes of the selected clubs`() {
        open()
        // today comes from the screen state, so if today is the 10th, every class shown must start
        // on the 10th or 11th and belong to club 1.
        val s = state("the classes") { it.classes.any { c -> c.name == "Spinning" } }
        assertTrue(s.classes.all { it.clubId == 1L && it.startDate.toLocalDate() <= s.today.plusDays(1) })
    }

    @Test
    fun `classes screen narrows the classes by a query and by the favourites settings`() {
        open()
        // The upper-case query still yields only Spinning classes, so the filter is expected to
        // ignore case.
        on(ChangeQuery("SPIN"))
        state("only Spinning") { it.classes.isNotEmpty() && it.classes.all { c -> c.name == "Spinning" } }
        on(ChangeQuery(""))
        state("all classes") { it.classes.any { c -> c.name == "Spinning" } }
        // The second flag on is expected to leave only classes whose trainer is 1.
        send(User.Settings.UpdateFavouritesSettings(DbFavouritesSettings(false, true, false)))
        state("classes of favourite trainers") { it.classes.all { c -> c.trainerId == 1L } }
    }

    @Test
    fun `classes screen books a class after confirmation and offers the reminder`() {
        open()
        // The backend keeps its bookings for the whole JVM, so each test takes a different index
        // of an upcoming class: Pilates 0 and 1, Spinning 1, 2, 3 and 5, Morning Yoga 0 and 1.
        val c = future("Pilates")[0]
        book(c.id)
        booking(c.id)
        // A successful summary waits for the screen's list to reload after the booking.
        on(ReloadClassesFinished)
        assertEquals(c.id, (summary().result as FetchDataResult.Success).data.classesId)
        // Checks the booking on the server, read fresh over HTTP, not only in the app.
        assertNotNull(future("Pilates")[0].bookingId)
        // A yes to the summary leads on to the reminder dialog.
        on(BookingAnswer(true))
        state("the reminder dialog") { it.isReminderDialogVisible }
    }

    @Test
    fun `classes screen cancels a booking`() {
        open()
        val c = future("Pilates")[1]
        // Books through the app model instead of the screen, so the unbooking starts from an
        // existing booking.
        send(User.Classes.Book(c.id))
        booking(c.id)
        on(StartUnbooking(c.id))
        // isBooking false marks the question as an unbooking one.
        state("the unbooking question") { (it.booking as? Question)?.isBooking == false }
        on(BookingAnswer(true))
        // The app's booking must be gone before ReloadClassesFinished lets the summary appear.
        output.classes.bookingsS.await("no booking") { it.none { b -> b.classesId == c.id } }
        on(ReloadClassesFinished)
        summary()
        assertNull(future("Pilates")[1].bookingId)
    }

    @Test
    fun `classes screen offers to cancel an overlapping personal training and cancels it`() {
        open()
        val c = future("Spinning")[3]
        // No seeded training slot overlaps a class: the backend gets one at the class's time.
        @Suppress("UNCHECKED_CAST")
        val slots = backend.javaClass.getDeclaredField("slots").apply { isAccessible = true }.get(backend) as MutableList<PersonalTraining>
        // The slot copies the class's start and end, so the two overlap exactly; its id is the one
        // the next Book event uses.
        slots += PersonalTraining(99_999, 1, 2, 1, c.startDate, c.endDate)
        send(User.PersonalTrainings.Book(99_999))
        output.bookedPt.upcomingBookedTrainingS.await("the training") { it.any { t -> t.startDate == c.startDate } }
        on(StartBooking(c.id))
        // The overlap dialog comes up on StartBooking instead of the booking question; the
        // training is kept to check its removal below.
        val pt = state("the overlap dialog") { it.overlappingPt != null }.overlappingPt!!.training
        on(PtStartCancelling)
        state("the cancel question") { it.ptCancelling is PtCancellingFlow.State.Question }
        on(PtCancelling(PtCancellingFlow.Event.Answer(true)))
        state("the cancel summary") { it.ptCancelling is PtCancellingFlow.State.Summary }
        output.bookedPt.upcomingBookedTrainingS.await("no training") { it.none { t -> t.bookingId == pt.bookingId } }
    }

    @Test
    fun `a full class, a guest's booking and a booking without login give the app's message`() {
        val c = future("Spinning")[5]
        // A newly registered member books the class over HTTP first, and the steps below expect
        // the app's own booking of it to fail with "Class full".
        http("POST", "classes/${c.id}/booking", token("auth/register?firstName=Jan&lastName=Nowak&email=jan@example.com&password=jan12345"))
        open()
        book(c.id)
        assertTrue(summary().result is FetchDataResult.Failure)
        // awaitCommand searches every command since the test began, so the Notify may come before
        // or after the summary.
        awaitCommand<Notify> { it.message == "Class full" }
        // login() logs the current account out first, because another account is signed in.
        login("guest@example.com", "guest123")
        on(StartBooking(c.id))
        // For the guest account, StartBooking yields a Message with the translated text instead of
        // a question.
        state("the guest message") { it.booking == Message(DI.translate(R.string.classes_booking_guest)) }
        logout()
        send(User.Classes.Book(c.id))
        // With no account signed in, Book is expected to give the not-logged-in notice.
        awaitCommand<Notify> { it.message == DI.translate(R.string.android_error_not_logged) }
    }

    @Test
    fun `app model rates and dismisses a class rating`() {
        login()
        // Waits for exactly two classes to rate and destructures them.
        val (a, b) = output.classes.classesToRate.await("two visits") { it.size == 2 }
        send(User.Classes.RateClass(a.id, 5), User.Classes.DismissRating(b.id))
        output.classes.classesToRate.await("no visits") { it.isEmpty() }
    }

    @Test
    fun `app model opens a streaming link and an Instagram profile`() {
        login()
        val c = future("Morning Yoga")[0]
        // The streaming link is generated only after the class is booked and the booking has
        // arrived.
        send(User.Classes.Book(c.id))
        booking(c.id)
        send(User.Classes.GenerateStreamingLink(c.id), User.Classes.ShowInstagramProfile("https://instagram.com/eva"))
        // Both commands come from one send; each is found by its own predicate.
        awaitCommand<OpenBrowser> { it.url.startsWith(backend.baseUrl + "links/") }
        awaitCommand<ShowInstagramProfile> { it.url == "https://instagram.com/eva" }
    }

    @Test
    fun `app model lists the upcoming classes and a class's participants`() {
        login()
        val c = future("Spinning")[1]
        send(User.Classes.Book(c.id))
        output.classes.upcomingClassesS.await("the upcoming class") { it.any { u -> u.id == c.id } }
        send(User.Classes.ChooseClassesDetails(c.id))
        // Participants without a first name are dropped; the remaining names must equal exactly
        // these three.
        output.classes.participantsOfClass.await("the participants") { it.mapNotNull { p -> p.firstName }.toSet() == setOf("Anna", "Bob", "Frank") }
    }

    @Test
    fun `app model marks the days with classes and with bookings`() {
        login()
        val c = future("Spinning")[2]
        send(User.Classes.Book(c.id))
        output.classes.daysWithBookedClassesS.await("the booked day") { c.startDate.toLocalDate() in it }
        // Every date of an upcoming Spinning class, as read from the server, must be among the
        // marked days.
        output.classes.daysWithClassesS.await("the days") { it.containsAll(future("Spinning").map { s -> s.startDate.toLocalDate() }) }
    }

    @Test
    fun `a club and a trainer are added to and removed from favourites`() {
        login()
        send(User.Clubs.AddToFavourites(2), User.Trainers.AddToFavourites(2))
        output.clubs.favouriteClubS.await("club 2") { 2L in it }
        output.trainers.favouriteTrainersS.await("trainer 2") { 2L in it }
        send(User.Clubs.RemoveFromFavourites(2), User.Trainers.RemoveFromFavourites(2))
        output.clubs.favouriteClubS.await("no club 2") { 2L !in it }
        output.trainers.favouriteTrainersS.await("no trainer 2") { 2L !in it }
    }

    @Test
    fun `a personal training is booked and cancelled`() {
        login()
        send(User.PersonalTrainings.ChooseTrainer(1))
        // Takes the first training offered for trainer 1.
        val t = output.personalTrainings.personalTrainingsS.await("the trainings") { it.isNotEmpty() }[0]
        send(User.PersonalTrainings.Book(t.id))
        // The booked training is matched by start date, because its bookingId is not the slot id
        // that was booked.
        val b = output.bookedPt.upcomingBookedTrainingS.await("the booking") { it.any { b -> b.startDate == t.startDate } }
                .first { it.startDate == t.startDate }
        send(User.PersonalTrainings.Cancel(b.bookingId))
        output.bookedPt.upcomingBookedTrainingS.await("no booking") { it.none { x -> x.bookingId == b.bookingId } }
    }

    @Test
    fun `a reminder is scheduled for a booked class`() {
        // Lets the shadow alarm manager accept exact alarms, so the app can set the reminder.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        login()
        val c = future("Morning Yoga")[1]
        send(User.Classes.Book(c.id))
        val command = awaitCommand<ScheduleClassReminders> { it.reminders.any { r -> r.classesId == c.id } }
        val r = command.reminders.first { it.classesId == c.id }
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        // The alarm must fire at the reminder's remindAt in epoch milliseconds.
        waitFor("the alarm") { alarms.scheduledAlarms.any { it.triggerAtTime == r.remindAt.toEpochMilli() } }
    }
}
