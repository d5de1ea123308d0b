package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.Screen
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.Permission
import com.talsatro.perfectgym.util.PhotoSource
import com.talsatro.perfectgym.util.optional
import io.reactivex.Observable

/** What the app model asks the device to do; the command executor hands each to the provider that does it. */
sealed class AppCommand

data class SaveToken(val token: String?) : AppCommand()
data class Notify(val message: String) : AppCommand()
/** Shows [screen]; [clearBackStack] drops the screens behind it, [addToBackStack] lets Back return here. */
data class Navigate(val screen: Screen, val clearBackStack: Boolean, val addToBackStack: Boolean) : AppCommand()
data class OpenBrowser(val url: String) : AppCommand()
data class ShowInstagramProfile(val url: String) : AppCommand()
data class Share(val text: String) : AppCommand()
data class ShowDialog(val title: String, val message: String) : AppCommand()
data class RequestPermissions(val permissions: List<Permission>) : AppCommand()
data class RequestPhoto(val source: PhotoSource) : AppCommand()
object StartLocationUpdates : AppCommand()
object PauseLocationUpdates : AppCommand()
data class AuthorizeIntegration(val url: String) : AppCommand()

// What the data store keeps between starts
data class SaveRegistrationId(val registrationId: String?) : AppCommand()
data class SaveSelectedClubIds(val clubIds: List<Long>?) : AppCommand()
data class SaveSelectedClubsFilter(val filter: ClubsFilterType?) : AppCommand()
data class SaveSelectedClubForProducts(val clubId: Long?) : AppCommand()
data class SaveSelectedClubForTrainers(val clubId: Long?) : AppCommand()
data class SaveSelectedActivityTypes(val types: List<String>?) : AppCommand()
data class SaveUnits(val units: Units) : AppCommand()
object SaveFacebookDisabledDialogShown : AppCommand()
object RequestFirebaseToken : AppCommand()
object OpenAlarmSettings : AppCommand()
object EvaluateApp : AppCommand()
object StartInAppUpdate : AppCommand()
data class ShowAlert(val message: String) : AppCommand()
/** Carried out by DI.provideAppUpdateProvider().completeUpdate(); StartInAppUpdate by its startUpdate(). */
object CompleteInAppUpdate : AppCommand()
/** Schedules these class reminders and cancels the others: DI.provideReminderManager().schedule(reminders). */
data class ScheduleClassReminders(val reminders: List<ClassReminder>) : AppCommand()
/** Fetches [type] again after a payment; carried out by DI.provideAppModel().events taking AppEvent.User.Refresh(type). */
data class RefreshData(val type: DataType) : AppCommand()

/** The user's message for each failure that should be shown, or null for one that should not. */
fun Observable<out Failure>.mapToNotifyAppCommandS(): Observable<Optional<AppCommand>> = map { failure ->
    (if (failure.notify) Notify(failure.message ?: DI.translate(R.string.android_error_unknown)) else null).optional
}
