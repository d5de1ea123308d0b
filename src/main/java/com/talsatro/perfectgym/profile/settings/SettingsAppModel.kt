/*
 * Runs the settings screen. It saves notification settings through the API and then refetches the
 * settings data, loads and updates privacy settings, and stores the choice to hide the class
 * reminder dialog. Each API call goes with the latest token. Their in-progress flags combine into
 * one flag, and their failures, together with a failed save, become both a state stream and notify
 * commands.
 */
package com.talsatro.perfectgym.profile.settings

import com.talsatro.perfectgym.appresult.loadedOrNull
import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.account.callWithToken
import com.talsatro.perfectgym.account.inProgressS
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.CallSuccess
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AccountPrivacySettings
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AppEvent.User.Settings.LoadPrivacySettings
import com.talsatro.perfectgym.data.AppEvent.User.Settings.UpdateClassReminderDialogSettings
import com.talsatro.perfectgym.data.AppEvent.User.Settings.UpdateNotificationsSettings
import com.talsatro.perfectgym.data.AppEvent.User.Settings.UpdatePrivacySettings
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbAccountNotificationsSettings
import com.talsatro.perfectgym.data.DbClassReminderDialogSettings
import com.talsatro.perfectgym.data.DbFeatureSetting
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.SettingsAppOutput
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.entitiesendpoint.requests.UpdateAccountNotificationsSettingsParams
import com.talsatro.perfectgym.profile.noIdS
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType

fun settingsAppModel(
        dataRepo: DataRepo,
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        logoutS: Observable<Unit>,
        apiUpdateAccountNotificationsSettings: (String, UpdateAccountNotificationsSettingsParams) -> Single<EmptyResponse>,
        apiGetAccountPrivacySettings: (String) -> Single<List<AccountPrivacySettings>>,
        apiUpdateAccountPrivacySettings: (String, AccountPrivacySettings) -> Single<EmptyResponse>,
        featureSettingsS: Observable<DbLoadResult<List<DbFeatureSetting>>>,
        accountNotificationsSettingsS: Observable<DbLoadResult<DbAccountNotificationsSettings>>,
        classReminderDialogSettingsS: Observable<DbLoadResult<DbClassReminderDialogSettings>>,
        dbSaveClassReminderSettingsS: (DbClassReminderDialogSettings) -> Completable,
        scheduler: Scheduler
): Pair<SettingsAppOutput, Observable<AppCommand>> {
    // The changed notification settings come back into the database with a refresh of the settings.
    val notificationsS = eventS.ofType<UpdateNotificationsSettings>().callWithToken(tokenS, scheduler) { token, e ->
        with(e.settings) { apiUpdateAccountNotificationsSettings(token, UpdateAccountNotificationsSettingsParams(classReminders, reminderMinutesBefore, pushNotifications, newsletter)) }
    }
    // The settings are fetched again only after a successful notification update. No company or
    // remote id is passed.
    val refreshS = dataRepo.fetchData(DataType.Settings, tokenS, noIdS, noIdS, notificationsS.filterNotNull().ofType<CallSuccess>().map { }).streamS

    // The privacy settings are loaded on request and again after each change.
    val privacyUpdateS = eventS.ofType<UpdatePrivacySettings>().callWithToken(tokenS, scheduler) { token, e -> apiUpdateAccountPrivacySettings(token, e.settings) }
    // Both explicit load requests and each successful privacy update start a load.
    val privacyLoadS = Observable.merge(eventS.ofType<LoadPrivacySettings>(), privacyUpdateS.filterNotNull().ofType<CallSuccess>())
            .callWithToken(tokenS, scheduler) { token, _ -> apiGetAccountPrivacySettings(token) }
    // The list holds the last successful load. A failed load leaves it as it was. It starts empty
    // and is emptied again on logout.
    val privacySettingsS = privacyLoadS.filterNotNull().ofType<ApiResult.Success<List<AccountPrivacySettings>>>().map { it.data }
            .mergeWith(logoutS.map { emptyList() })
            .startWith(emptyList<AccountPrivacySettings>())
            .shareStatesForever()

    // The class reminder dialog shows until the member asks not to see it again.
    val saveFailureS = eventS.ofType<UpdateClassReminderDialogSettings>().concatMap {
        // concatMap runs saves one after another in event order. A save that succeeds emits
        // nothing, and one that fails emits a single Failure.
        dbSaveClassReminderSettingsS(DbClassReminderDialogSettings(showDialog = false)).andThen(Observable.empty<Failure>())
                .onErrorReturn { DbLoadResult.Failure(it) }
    }

    // Failures of the notification update, the settings refetch, the privacy update and the
    // privacy load, plus failed dialog saves.
    val failureS = Observable.mergeArray(notificationsS.filterNotNull(), refreshS, privacyUpdateS.filterNotNull(), privacyLoadS.filterNotNull())
            .ofType<Failure>().mergeWith(saveFailureS).shareEventsForever()
    // True while any of the three calls runs. For example, false, true and false give true. The
    // settings refetch is not part of this flag.
    val inProgressS = Observables.combineLatest(notificationsS.inProgressS(), privacyUpdateS.inProgressS(), privacyLoadS.inProgressS()) { a, b, c -> a || b || c }
            .distinctUntilChanged().shareStatesForever()
    // Notification settings wait until they are loaded. When nothing is stored for the dialog, it
    // is shown by default.
    return SettingsAppOutput(
            featureSettingsS = featureSettingsS.dataOr(emptyList()).distinctUntilChanged().shareStatesForever(),
            notificationsSettingsS = accountNotificationsSettingsS.loadedOrNull().filterNotNull().distinctUntilChanged().shareStatesForever(),
            classReminderDialogSettingsS = classReminderDialogSettingsS.loadedOrNull().map { it.value ?: DbClassReminderDialogSettings(showDialog = true) }
                    .distinctUntilChanged().shareStatesForever(),
            privacySettingsS = privacySettingsS,
            inProgressS = inProgressS,
            failureS = failureS
    ) to failureS.mapToNotifyAppCommandS().filterNotNull()
}
