package com.talsatro.perfectgym

import android.os.Handler
import android.os.Looper
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.util.optional
import gymbackend.GymBackend
import io.reactivex.Observable
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

const val ANNA = "anna@example.com"
const val ANNA_PASSWORD = "anna1234"

/**
 * The app as it starts (PGApplication builds it through DI) against the backend stand-in, which runs once per JVM.
 * Tests reach it through DI.provideAppModel(), as the screens do.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val backend: GymBackend by lazy { GymBackend().start().also { System.setProperty("perfectgym.apiBaseUrl", it.baseUrl) } }

        // Robolectric drops the main looper's queued messages between tests, which would stall the commands'
        // observeOn(mainThread()) for good: main-thread tasks wait here, posted to the looper, until they run.
        private val mainThreadTasks = ConcurrentLinkedQueue<Runnable>()
        private fun runMainThreadTasks() { while (true) (mainThreadTasks.poll() ?: return).run() }

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend
            RxAndroidPlugins.setMainThreadSchedulerHandler {
                Schedulers.from { mainThreadTasks += it; Handler(Looper.getMainLooper()).post(::runMainThreadTasks) }
            }
        }
    }

    val model get() = DI.provideAppModel()
    val output get() = model.output
    /** The commands the app model gives from the start of the test on. */
    val commands: MutableList<AppCommand> = CopyOnWriteArrayList()

    @Before
    fun recordCommands() {
        runMainThreadTasks()
        output.commandS.subscribe { commands.add(it) }
    }

    fun send(vararg events: AppEvent) = events.forEach { model.events.accept(it) }

    /** Runs the main looper until [condition] holds, for at most 15 seconds. */
    fun waitFor(what: String = "the condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The first value of this stream, from the time of the call, that matches [predicate]. */
    fun <T> Observable<T>.await(what: String = "a value", predicate: (T) -> Boolean = { true }): T {
        val found = AtomicReference<T?>()
        val subscription = filter(predicate).take(1).subscribe { found.set(it) }
        waitFor(what) { found.get() != null }
        subscription.dispose()
        return found.get()!!
    }

    inline fun <reified T : AppCommand> awaitCommand(crossinline predicate: (T) -> Boolean = { true }): T {
        waitFor("a ${T::class.simpleName}") { commands.any { it is T && predicate(it) } }
        return commands.filterIsInstance<T>().first { predicate(it) }
    }

    /** Signs [email] in, unless it is signed in already, and waits until its account is loaded. */
    fun login(email: String = ANNA, password: String = ANNA_PASSWORD) {
        val account = output.account.userAccountS.await("the account state") { true }
        if (account.value?.email == email) return
        if (account.value != null) send(AppEvent.User.Auth.Logout)
        send(AppEvent.User.Auth.Login(email, password))
        output.account.userAccountS.await("$email's account") { it.value?.email == email }
    }

    fun logout() {
        send(AppEvent.User.Auth.Logout)
        output.account.userAccountS.await("no account") { it == null.optional }
    }
}
