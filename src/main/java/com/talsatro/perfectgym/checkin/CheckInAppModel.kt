/*
 * Turns check-in requests into a QR code for the member's selected remote account while the QR
 * screen is open. Screen state, token and selected account feed one switchMap, so any change drops
 * the running request and starts over. The code comes from the API, with a device-made emergency
 * code as fallback, and is fetched again once a later time tick passes its expiry. Loading is set
 * only when an inner stream starts, because startWith sits after repeat, so on renewal the old
 * code stays visible. One shared state stream feeds three outputs and the failure commands.
 */
package com.talsatro.perfectgym.checkin

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.CheckInAppOutput
import com.talsatro.perfectgym.data.GenerateQrCodeResponse
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType
import org.threeten.bp.Instant

/**
 * One snapshot for the screen: the code, whether it is the emergency one, a loading flag, and a
 * failure that is passed on as an AppCommand.
 */
private data class QrState(
        val code: GenerateQrCodeResponse? = null,
        val isEmergency: Boolean = false,
        val isLoading: Boolean = false,
        val failure: ApiResult<Unit>? = null
)

/**
 * The token and the selected account's remoteId pass distinctUntilChanged, so account list updates
 * that keep the same selection do not restart the code.
 */
fun checkInAppModel(
        checkInS: Observable<AppEvent.User.CheckIn>,
        qrCodeScreenClosedS: Observable<Unit>,
        tokenS: Observable<Optional<String>>,
        currentTimeS: Observable<Instant>,
        activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
        apiGenerateQrCode: (String, Long) -> Single<GenerateQrCodeResponse>,
        utilsGenerateEmergencyQrCode: (Long, Instant) -> Single<GenerateQrCodeResponse>,
        scheduler: Scheduler
): Pair<CheckInAppOutput, Observable<AppCommand>> {
    // From a check-in until the QR code screen closes: the member's code for the selected account (made again when
    // another account is selected or the token changes), made again each time it expires. When the API fails, the
    // emergency code made on the device stands in for it.
    val stateS = Observables.combineLatest(
            Observable.merge(checkInS.map { true }, qrCodeScreenClosedS.map { false }).startWith(false),
            Observables.combineLatest(tokenS, activeRemoteAccountsS) { token, accounts ->
                token.value to accounts.firstOrNull { it.isSelected }?.remoteId
            }.distinctUntilChanged())
            .switchMap { (open, tokenAndId) ->
                val (token, remoteId) = tokenAndId
                when {
                    // A closed screen or no selected account gives a blank state, and switchMap
                    // also drops any request still in flight.
                    !open || remoteId == null -> Observable.just(QrState())
                    // Checked after the case above, so a missing token with no selected account
                    // gives a blank state, not this error.
                    token == null -> Observable.just(QrState(failure = ApiResult.Failure(DI.translate(R.string.android_error_not_logged))))
                    else -> Single.defer { apiGenerateQrCode(token, remoteId) }.map { QrState(it) }
                            .onErrorResumeNext(currentTimeS.firstOrError()
                                    .flatMap { now -> utilsGenerateEmergencyQrCode(remoteId, now) }
                                    .map { QrState(it, isEmergency = true) })
                            .onErrorReturn { QrState(failure = ApiResult.Failure(it)) }
                            .observeOn(scheduler)
                            .toObservable()
                            .concatMap { state ->
                                // skip(1): at most one new code per tick, even for a code that comes already expired
                                Observable.just(state).concatWith(state.code?.let { code ->
                                    currentTimeS.skip(1).filter { it.isAfter(code.expiresAt) }.take(1).ignoreElements()
                                } ?: Completable.never())
                            }
                            .repeat()
                            .startWith(QrState(isLoading = true))
                }
            }
            .startWith(QrState())
            .shareStatesForever()

    /**
     * The code, the emergency flag and the loading flag are shared separately. Only states that
     * carry a failure reach the command stream, narrowed to Failure by ofType.
     */
    return CheckInAppOutput(
            stateS.map { it.code.optional }.shareStatesForever(),
            stateS.map { it.isEmergency }.shareStatesForever(),
            stateS.map { it.isLoading }.shareStatesForever()
    ) to stateS.map { it.failure.optional }.filterNotNull().ofType<Failure>().mapToNotifyAppCommandS().filterNotNull()
}
