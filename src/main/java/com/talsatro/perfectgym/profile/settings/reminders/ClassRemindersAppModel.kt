/*
 * Turns booked classes into reminders when the notification settings allow them. The details of
 * the classes are loaded over the span from the earliest booked start to the latest booked end, in
 * the bookings' clubs. Each reminder falls a set number of minutes before the class start. The
 * exact-alarm permission is checked for each new reminder list and on each screen resume. When
 * granted, the reminders are scheduled; otherwise the alarm settings are opened once.
 */
package com.talsatro.perfectgym.profile.settings.reminders

import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ClassReminder
import com.talsatro.perfectgym.data.ClassRemindersAppOutput
import com.talsatro.perfectgym.data.ClassesDetails
import com.talsatro.perfectgym.data.ClassesFilter
import com.talsatro.perfectgym.data.DbAccountNotificationsSettings
import com.talsatro.perfectgym.data.DbClassBooking
import com.talsatro.perfectgym.data.OpenAlarmSettings
import com.talsatro.perfectgym.data.ScheduleClassReminders
import com.talsatro.perfectgym.data.ofLifecycle
import com.talsatro.perfectgym.util.LifecycleCallbackType
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType
import org.threeten.bp.temporal.ChronoUnit

fun classRemindersAppModel(
        eventS: Observable<AppEvent>,
        bookingsS: Observable<List<DbClassBooking>>,
        notificationsSettingsS: Observable<DbAccountNotificationsSettings>,
        classesDetailsS: (ClassesFilter) -> Observable<DbLoadResult<List<ClassesDetails>>>,
        isSetExactAlarmPermissionGranted: () -> Single<Boolean>,
        scheduler: Scheduler
): Pair<ClassRemindersAppOutput, Observable<AppCommand>> {
    // The booked classes when the settings allow reminders, with the latest details of those classes.
    val detailsResultS = Observables.combineLatest(bookingsS, notificationsSettingsS).switchMap { (bookings, settings) ->
        val reminded = bookings.takeIf { settings.classReminders }.orEmpty()
        (if (reminded.isEmpty()) Observable.just<DbLoadResult<List<ClassesDetails>>>(DbLoadResult.Empty)
        else classesDetailsS(ClassesFilter(reminded.minOf { it.startDate }, reminded.maxOf { it.endDate }, null, reminded.map { it.clubId }.distinct())))
                .map { Triple(reminded, settings.reminderMinutesBefore.toLong(), it) }
    }.shareStatesForever()
    // When reminders are off, the booking list is empty and the result is Empty, so no reminders
    // come out. Details that are not a Success fall back to each booking's own name and start.
    val remindersS = detailsResultS.map { (bookings, minutesBefore, result) ->
        val details = (result as? DbLoadResult.Success)?.data.orEmpty().associateBy { it.id }
        // A stored class detail wins over the booking's copy, so a moved class is reminded at its
        // new time.
        bookings.map { booking ->
            val start = details[booking.classesId]?.startDate ?: booking.startDate
            // A class starting at 18:00 with 15 minutes before gets its reminder at 17:45.
            ClassReminder(booking.classesId, details[booking.classesId]?.name ?: booking.name, start, start.minus(minutesBefore, ChronoUnit.MINUTES))
        }
    }.distinctUntilChanged().shareStatesForever()

    // Checked again when a screen resumes, as the member may come back from the alarm settings.
    val grantedS = remindersS.mergeWith(eventS.ofLifecycle(LifecycleCallbackType.RESUME).mapToLatestFrom(remindersS))
            .switchMapSingle { reminders ->
                if (reminders.isEmpty()) Single.just(reminders to true)
                else isSetExactAlarmPermissionGranted().map { reminders to it }.onErrorReturnItem(reminders to false)
            }
            .observeOn(scheduler)
            .shareEventsForever()
    // An empty reminder list counts as granted, so it still gives a ScheduleClassReminders, with
    // no reminders. The same list is not scheduled twice in a row. The alarm settings open at most
    // once, on the first denial or failed check.
    val commandS = Observable.merge<AppCommand>(
            grantedS.filter { it.second }.map { ScheduleClassReminders(it.first) }.distinctUntilChanged(),
            grantedS.filter { !it.second }.take(1).map { OpenAlarmSettings })
    // Only failed detail loads are passed on as failures.
    return ClassRemindersAppOutput(remindersS, detailsResultS.map { it.third }.ofType<Failure>()) to commandS
}
