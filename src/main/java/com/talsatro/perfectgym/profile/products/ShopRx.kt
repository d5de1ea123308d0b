package com.talsatro.perfectgym.profile.products

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.Notify
import com.talsatro.perfectgym.data.OpenBrowser
import com.talsatro.perfectgym.data.PaymentStatus
import com.talsatro.perfectgym.data.RefreshData
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.optional
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import org.threeten.bp.Instant
import java.util.concurrent.TimeUnit

// Helpers shared by the products, contracts and booking-link models.

/** How often the status of a pending payment is asked besides the 10-minute tick. */
private const val PAYMENT_POLL_SECONDS = 5L

fun Observable<List<RemoteAccountDetails>>.selectedRemoteIdS(): Observable<Optional<Long>> =
        map { accounts -> accounts.firstOrNull { it.isSelected }?.remoteId.optional }

/** The link of each successful call opened in the browser; each failure notified. */
fun <T> Observable<ApiResult<T>>.openOrNotifyS(url: (T) -> String): Observable<AppCommand> = flatMap { result ->
    when (result) {
        is ApiResult.Success -> Observable.just<AppCommand>(OpenBrowser(url(result.data)))
        is ApiResult.Failure -> Observable.just(result).mapToNotifyAppCommandS().filterNotNull()
    }
}

fun <T> noMembership(): Single<T> = Single.error(IllegalStateException(DI.translate(R.string.android_error_no_membership)))

/**
 * The final status of each of [orderIds], asked with the latest token on each tick and every few seconds until it ends;
 * a failed call is asked again next time.
 */
fun finishedPaymentsS(orderIds: List<String>, tickS: Observable<Instant>, tokenS: Observable<Optional<String>>,
                      apiGetPaymentStatus: (String, String) -> Single<PaymentStatus>, scheduler: Scheduler): Observable<PaymentStatus> =
        if (orderIds.isEmpty()) Observable.empty()
        else Observable.merge(tickS.map { }, Observable.interval(PAYMENT_POLL_SECONDS, TimeUnit.SECONDS, scheduler).map { })
                .mapToLatestFrom(tokenS).filterNotNull()
                .flatMap { token -> Observable.fromIterable(orderIds).flatMapMaybe { apiGetPaymentStatus(token, it).toMaybe().onErrorComplete() } }
                .filter { it.isFinished }

/** The outcome told to the member, and the paid data of [type] fetched again. */
fun PaymentStatus.outcomeCommandS(type: DataType): Observable<AppCommand> =
        Observable.just(Notify(DI.translate(R.string.android_payment_finished).format(status)), RefreshData(type))
