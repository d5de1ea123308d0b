/*
 * Keeps the push notifications of the selected remote account. They are fetched when an account
 * with a remote id is selected while a token is present. The database list is then narrowed to
 * that remote id, and choosing or marking notifications writes read flags to the database.
 * Failures from the fetch, the database reads and the writes are merged and turned into notify
 * commands.
 */
package com.talsatro.perfectgym.home.notifications

import com.talsatro.perfectgym.appresult.loadedOrNull
import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbPushNotification
import com.talsatro.perfectgym.data.NotificationsAppOutput
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.profile.busyS
import com.talsatro.perfectgym.profile.writeDb
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType

fun notificationsAppModel(
        dataRepo: DataRepo,
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        selectedCompanyIdS: Observable<Optional<Long>>,
        selectedRemoteAccountS: Observable<Optional<RemoteAccountDetails>>,
        pushNotificationsS: Observable<DbLoadResult<List<DbPushNotification>>>,
        pushNotificationS: (Long) -> Observable<DbLoadResult<DbPushNotification>>,
        dbMarkNotificationAsRead: (Long) -> Completable,
        dbMarkAllNotificationsAsRead: () -> Completable
): Pair<NotificationsAppOutput, Observable<AppCommand>> {
    // Only a change of remote id passes on, so changes to other account fields do not refilter the
    // list or touch the fetch ids.
    val remoteIdS = selectedRemoteAccountS.map { it.value?.remoteId.optional }.distinctUntilChanged().shareStatesForever()
    // The fetch reads company and remote id from this one stream before the trigger, so the trigger finds both new.
    val idsS = Observables.combineLatest(selectedCompanyIdS, remoteIdS).distinctUntilChanged().shareStatesForever()
    // Fetched for each account the member selects while logged in.
    val fetchTriggerS = Observables.combineLatest(idsS, tokenS.map { it.isNotNull() }.distinctUntilChanged())
            .filter { (ids, isLoggedIn) -> ids.second.isNotNull() && isLoggedIn }
            .map { }
            .shareEventsForever()
    val fetchS = dataRepo.fetchData(DataType.Notifications, tokenS, idsS.map { it.first }, idsS.map { it.second }, fetchTriggerS).streamS

    val listResultS = pushNotificationsS.shareStatesForever()
    // With no account selected, remoteId.value is null, so only notifications whose own remoteId
    // is null stay.
    val notificationsS = Observables.combineLatest(listResultS.dataOr(emptyList()), remoteIdS) { list, remoteId -> list.filter { it.remoteId == remoteId.value } }
            .shareStatesForever()
    // A chosen notification is marked as read.
    val chooseS = eventS.ofType<AppEvent.User.Notifications.Choose>().map { it.id }.shareEventsForever()
    // switchMap drops the previously chosen notification's stream, so the detail follows the
    // latest choice.
    val notificationResultS = chooseS.switchMap { pushNotificationS(it) }.shareStatesForever()
    // Choosing a notification marks it as read through the same write as an explicit MarkAsRead.
    // This stream's output joins the failures below.
    val writeFailureS = Observable.merge(
            Observable.merge(chooseS, eventS.ofType<AppEvent.User.Notifications.MarkAsRead>().map { it.id }).writeDb(dbMarkNotificationAsRead),
            eventS.ofType<AppEvent.User.Notifications.MarkAllAsRead>().writeDb { dbMarkAllNotificationsAsRead() })

    val failureS = Observable.mergeArray(
            fetchS.ofType<Failure>(),
            listResultS.ofType<Failure>(),
            notificationResultS.ofType<Failure>(),
            writeFailureS)

    // The detail starts as empty so the screen has a value before any choice. The unread count
    // comes from the filtered list, so it covers only the selected account.
    return NotificationsAppOutput(
            notificationsS,
            notificationResultS.loadedOrNull().startWith(Optional(null)).shareStatesForever(),
            notificationsS.map { list -> list.count { !it.isRead } }.shareStatesForever(),
            busyS(fetchTriggerS, fetchS)
    ) to failureS.mapToNotifyAppCommandS().filterNotNull()
}
