/*
 * Decides whether the rate-app dialog is visible and records the member's answer. Stored settings
 * default to not completed and not postponed, and are combined with the current time. Each answer
 * is paired with the latest settings and time and written back through saveEach. A Rate answer
 * also emits the EvaluateApp command.
 */
package com.talsatro.perfectgym.classes.rating

import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.clubs.saveEach
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DbRateAppDialogSettings
import com.talsatro.perfectgym.data.EvaluateApp
import com.talsatro.perfectgym.data.RateAppAppOutput
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType
import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit

fun rateAppAppModel(
        eventS: Observable<AppEvent>,
        currentTimeS: Observable<Instant>,
        rateAppDialogSettingsS: Observable<DbLoadResult<DbRateAppDialogSettings>>,
        dbSaveRateAppDialogSettings: (DbRateAppDialogSettings) -> Completable
): Pair<RateAppAppOutput, Observable<AppCommand>> {
    // combineLatest emits only once both the settings and a time have arrived, so no visibility is
    // computed before the first clock value.
    val settingsNowS = Observables.combineLatest(rateAppDialogSettingsS.dataOr(DbRateAppDialogSettings(false, null)), currentTimeS)
            .shareStatesForever()
    // Shown until rated or refused, except while postponed.
    val isVisibleS = settingsNowS.map { (settings, now) -> !settings.isCompleted && settings.postponedUntil?.isAfter(now) != true }
            .distinctUntilChanged().shareStatesForever()
    val answerS = eventS.ofType<AppEvent.User.RateApp>()
    val saveS = answerS.pairWithLatestFrom(settingsNowS).map { (answer, settingsNow) ->
        val (settings, now) = settingsNow
        // Later postpones the dialog by seven days from the latest known time; for example, an
        // answer given at noon on a Monday hides it until noon the next Monday. Any other answer
        // marks the dialog completed.
        if (answer is AppEvent.User.RateApp.Later) settings.copy(postponedUntil = now.plus(7, ChronoUnit.DAYS)) else settings.copy(isCompleted = true)
    }.saveEach(dbSaveRateAppDialogSettings)
    return RateAppAppOutput(isVisibleS) to Observable.merge<AppCommand>(answerS.ofType<AppEvent.User.RateApp.Rate>().map { EvaluateApp }, saveS)
}
