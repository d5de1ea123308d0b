/*
 * Decides whether perfect score is on for the selected company from the feature settings. While it
 * is on, the model fetches score data for that company and the selected remote account on each
 * refresh tick. It exposes the score, levels and settings from the database and saves edited
 * settings. It also opens the terms link in the browser. Failures from the fetch, the stored data,
 * the save and the link call are exposed as state and become notifications.
 */
package com.talsatro.perfectgym.profile.perfectscore

import com.talsatro.perfectgym.appresult.loadedOrNull
import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbFeatureSetting
import com.talsatro.perfectgym.data.DbPerfectScore
import com.talsatro.perfectgym.data.DbPerfectScoreLevel
import com.talsatro.perfectgym.data.DbPerfectScoreSettings
import com.talsatro.perfectgym.data.OpenBrowser
import com.talsatro.perfectgym.data.PerfectScoreAppOutput
import com.talsatro.perfectgym.data.PerfectScoreToSLink
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.profile.busyS
import com.talsatro.perfectgym.util.callApi
import com.talsatro.perfectgym.profile.writeDb
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType
import org.threeten.bp.Instant

/** The name of the feature setting that turns perfect score on for a company. */
private const val PERFECT_SCORE_FEATURE = "PerfectScore"

// isUniversalS is not read: in either app type the feature setting of the selected company decides.
@Suppress("UNUSED_PARAMETER")
fun perfectScoreAppModel(
        eventS: Observable<AppEvent>,
        selectedCompanyIdS: Observable<Optional<Long>>,
        refreshTickS: Observable<Instant>,
        tokenS: Observable<Optional<String>>,
        dataRepo: DataRepo,
        isUniversalS: Observable<Boolean>,
        featureSettingsS: Observable<List<DbFeatureSetting>>,
        selectedRemoteAccountS: Observable<Optional<RemoteAccountDetails>>,
        perfectScoreS: Observable<DbLoadResult<DbPerfectScore>>,
        perfectScoreLevelsS: Observable<DbLoadResult<List<DbPerfectScoreLevel>>>,
        perfectScoreSettingsS: Observable<DbLoadResult<DbPerfectScoreSettings>>,
        dbSavePerfectScoreSettings: (DbPerfectScoreSettings) -> Completable,
        apiGeneratePerfectScoreToSLink: (String, Long) -> Single<PerfectScoreToSLink>,
        scheduler: Scheduler
): Pair<PerfectScoreAppOutput, Observable<AppCommand>> {
    // The selected company when the feature is on for it.
    val enabledCompanyIdS = Observables.combineLatest(featureSettingsS, selectedCompanyIdS) { settings, companyId ->
        companyId.value?.takeIf { id -> settings.any { it.companyId == id && it.name == PERFECT_SCORE_FEATURE && it.isEnabled } }.optional
    }.distinctUntilChanged().shareStatesForever()
    // Derived from the enabled company id, so it changes only when the feature turns on or off for
    // the selected company.
    val isEnabledS = enabledCompanyIdS.map { it.isNotNull() }.distinctUntilChanged().shareStatesForever()
    // The remote id of the selected account, or empty when no account is selected.
    val remoteIdS = selectedRemoteAccountS.map { it.value?.remoteId.optional }.distinctUntilChanged().shareStatesForever()

    // Fetched on each tick and each change of account while the feature is on. The fetch reads company and remote
    // id from this one stream before the trigger, so the trigger finds both new.
    val idsS = Observables.combineLatest(enabledCompanyIdS, remoteIdS).distinctUntilChanged().shareStatesForever()
    // combineLatest emits on each tick and on each change of ids, once both streams have emitted.
    // The filter stops every fetch while the company id is empty, that is, while the feature is
    // off. For example, switching account while the feature is on fetches at once without waiting
    // for a tick.
    val fetchS = dataRepo.fetchData(DataType.PerfectScore, tokenS, idsS.map { it.first }, idsS.map { it.second },
            Observables.combineLatest(refreshTickS, idsS) { _, ids -> ids.first }.filter { it.isNotNull() }.map { }).streamS

    // The score, levels and settings results are each shared, because each is read for failures
    // and for the output.
    val scoreResultS = perfectScoreS.shareStatesForever()
    val levelsResultS = perfectScoreLevelsS.shareStatesForever()
    val settingsResultS = perfectScoreSettingsS.shareStatesForever()
    // writeDb gives only failed saves. A successful save emits nothing here.
    val saveFailureS = eventS.ofType<AppEvent.User.Settings.UpdatePerfectScoreSettings>().map { it.settings }
            .writeDb(dbSavePerfectScoreSettings)

    // The event is replaced by the selected remote id. It is dropped when no account is selected,
    // so the link API gets the token and a remote id.
    val openTermsS = eventS.ofType<AppEvent.User.PerfectScore.OpenTerms>().mapToLatestFrom(remoteIdS).filterNotNull()
            .shareEventsForever()
    // The remote id is passed straight to the API function as its Long argument.
    val termsLinkResultS = openTermsS.callApi(tokenS, scheduler, apiGeneratePerfectScoreToSLink)

    // There are six failure sources, so mergeArray is used instead of merge.
    val failureS = Observable.mergeArray(
            fetchS.ofType<Failure>(),
            scoreResultS.ofType<Failure>(),
            levelsResultS.ofType<Failure>(),
            settingsResultS.ofType<Failure>(),
            saveFailureS,
            termsLinkResultS.ofType<Failure>())
            .shareEventsForever()

    // A score that was loaded for another account is hidden. For example, after switching from
    // account A to account B, A's stored score gives empty until B's score arrives, because its
    // remoteId no longer matches.
    return PerfectScoreAppOutput(
            isEnabledS,
            // The score of the selected account, while the feature is on.
            Observables.combineLatest(scoreResultS.loadedOrNull(), remoteIdS, isEnabledS) { score, remoteId, isEnabled ->
                score.value?.takeIf { isEnabled && it.remoteId == remoteId.value }.optional
            }.shareStatesForever(),
            levelsResultS.dataOr(emptyList()).shareStatesForever(),
            settingsResultS.loadedOrNull().shareStatesForever(),
            busyS(openTermsS, termsLinkResultS),
            failureS
    ) to Observable.merge(
            termsLinkResultS.ofType<ApiResult.Success<PerfectScoreToSLink>>().map { OpenBrowser(it.data.url) },
            failureS.mapToNotifyAppCommandS().filterNotNull())
}
