/*
 * Buys products through payment links and follows the resulting orders until they finish. A Buy
 * event is combined with the selected remote account and shopping club. A link is then requested
 * and its order saved as pending before the link goes on to openOrNotifyS. The pending orders in
 * the database drive finishedPaymentsS. Each finished order is deleted from the database and
 * becomes an outcome command for products. Logging out clears all pending orders.
 */
package com.talsatro.perfectgym.profile.products

import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.BuyProductsAppOutput
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbPendingOrder
import com.talsatro.perfectgym.data.GeneratePaymentLinkResponse
import com.talsatro.perfectgym.data.PaymentStatus
import com.talsatro.perfectgym.data.PendingOrder
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.entitiesendpoint.requests.GeneratePaymentLinkParams
import com.talsatro.perfectgym.profile.busyS
import com.talsatro.perfectgym.util.callApi
import com.talsatro.perfectgym.profile.writeDb
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.PRODUCT_PAYMENT_CALLBACK
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType
import io.reactivex.rxkotlin.withLatestFrom
import org.threeten.bp.Instant
import java.util.concurrent.TimeUnit

fun buyProductsAppModel(
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        refreshTickS: Observable<Instant>,
        activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
        selectedClubForShoppingS: Observable<Optional<Long>>,
        apiGeneratePaymentLink: (String, GeneratePaymentLinkParams) -> Single<GeneratePaymentLinkResponse>,
        apiGetPaymentStatus: (String, String) -> Single<PaymentStatus>,
        pendingOrdersS: Observable<DbLoadResult<List<PendingOrder>>>,
        dbPendingOrdersS: Observable<DbLoadResult<List<DbPendingOrder>>>,
        dbSavePendingOrders: (List<DbPendingOrder>) -> Completable,
        dbClearPendingOrders: () -> Completable,
        dbDeletePendingOrder: (String) -> Completable,
        scheduler: Scheduler
): Pair<BuyProductsAppOutput, Observable<AppCommand>> {
    // withLatestFrom drops Buy events that come before both streams have emitted. The remote id
    // and club id may still be null.
    val buyS = eventS.ofType<AppEvent.User.Products.Buy>()
            .withLatestFrom(activeRemoteAccountsS.selectedRemoteIdS(), selectedClubForShoppingS) { buy, remoteId, clubId ->
                Triple(buy.productId, remoteId.value, clubId.value)
            }
            .shareEventsForever()
    // The order is kept as pending before the browser opens, so its outcome is asked for even after a restart.
    val linkS = buyS.callApi(tokenS, scheduler) { token, (productId, remoteId, clubId) ->
        remoteId?.let {
            // flatMap waits for the pending order to be saved, and toSingleDefault then passes the
            // link on. So the link comes out only after the save has completed, and a failed save
            // fails the call.
            apiGeneratePaymentLink(token, GeneratePaymentLinkParams(it, productId, null, clubId, PRODUCT_PAYMENT_CALLBACK))
                    .flatMap { link: GeneratePaymentLinkResponse ->
                        val now = Instant.ofEpochMilli(scheduler.now(TimeUnit.MILLISECONDS))
                        // The order's time comes from the scheduler's clock, so a test scheduler
                        // controls it.
                        dbSavePendingOrders(listOf(DbPendingOrder(link.orderId, productId, null, now))).toSingleDefault(link)
                    }
        } ?: noMembership<GeneratePaymentLinkResponse>()
    }

    // Shared because it feeds both the following of orders and the failures.
    val pendingResultS = dbPendingOrdersS.shareStatesForever()
    // switchMap restarts the following whenever the list of pending order ids changes, for example
    // when a finished order is deleted. distinct by orderId lets each order's finish out only
    // once, even if a restarted follow reports it again.
    val finishedS = pendingResultS.dataOr(emptyList()).map { orders -> orders.map { it.orderId } }.distinctUntilChanged()
            .switchMap { finishedPaymentsS(it, refreshTickS, tokenS, apiGetPaymentStatus, scheduler) }
            .distinct { it.orderId }
            .observeOn(scheduler)
            .shareEventsForever()
    // Shared because the stored orders feed both the failures and the screen's order list.
    val ordersResultS = pendingOrdersS.shareStatesForever()

    // The type argument fixes the element type as Failure for all four sources.
    val failureS = Observable.mergeArray<Failure>(
            finishedS.writeDb { dbDeletePendingOrder(it.orderId) },
            // Logged out: the orders of the member who was logged in are no longer followed.
            tokenS.distinctUntilChanged().filter { it.isNull() }.writeDb { dbClearPendingOrders() },
            pendingResultS.ofType<Failure>(),
            ordersResultS.ofType<Failure>())

    // The busy flag runs from a Buy event until its link result, which comes after the pending
    // order has been saved.
    return BuyProductsAppOutput(ordersResultS.dataOr(emptyList()).shareStatesForever(), busyS(buyS, linkS)) to Observable.mergeArray(
            linkS.openOrNotifyS { it.url },
            finishedS.concatMap { it.outcomeCommandS(DataType.Products) },
            failureS.mapToNotifyAppCommandS().filterNotNull())
}
