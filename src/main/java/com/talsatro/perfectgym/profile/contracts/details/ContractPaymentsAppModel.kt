/*
 * Pays a charge of the selected contract. A PayCharge event is matched against the current charges
 * and the selected remote account, and then a payment link is requested and opened. Each order
 * that gets a link is followed through finishedPaymentsS on the refresh ticks until it ends. Its
 * outcome then becomes a command for the contracts data. A counter of open orders drives the
 * waiting flag.
 */
package com.talsatro.perfectgym.profile.contracts.details

import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ContractPaymentsAppOutput
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbContractCharge
import com.talsatro.perfectgym.data.GeneratePaymentLinkResponse
import com.talsatro.perfectgym.data.PaymentStatus
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.entitiesendpoint.requests.GeneratePaymentLinkParams
import com.talsatro.perfectgym.profile.busyS
import com.talsatro.perfectgym.util.callApi
import com.talsatro.perfectgym.profile.products.finishedPaymentsS
import com.talsatro.perfectgym.profile.products.noMembership
import com.talsatro.perfectgym.profile.products.openOrNotifyS
import com.talsatro.perfectgym.profile.products.outcomeCommandS
import com.talsatro.perfectgym.profile.products.selectedRemoteIdS
import com.talsatro.perfectgym.util.CONTRACT_PAYMENT_CALLBACK
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType
import io.reactivex.rxkotlin.withLatestFrom
import org.threeten.bp.Instant

// contractChargeS holds only the charges of the selected contract, so its id is not needed here.
@Suppress("UNUSED_PARAMETER")
fun contractPaymentsAppModel(
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
        selectedContractIdS: Observable<Optional<Long>>,
        contractChargeS: Observable<List<DbContractCharge>>,
        refreshTickS: Observable<Instant>,
        apiGeneratePaymentLink: (String, GeneratePaymentLinkParams) -> Single<GeneratePaymentLinkResponse>,
        apiGetPaymentStatus: (String, String) -> Single<PaymentStatus>,
        scheduler: Scheduler
): Pair<ContractPaymentsAppOutput, Observable<AppCommand>> {
    // Only an unpaid charge of the selected contract is paid.
    val payS = eventS.ofType<AppEvent.User.Account.PayCharge>()
            .withLatestFrom(contractChargeS, activeRemoteAccountsS.selectedRemoteIdS()) { pay, charges, remoteId ->
                charges.firstOrNull { it.id == pay.chargeId && !it.isPaid }?.let { it.id to remoteId.value }.optional
            }
            .filterNotNull()
            .shareEventsForever()
    // Without a remote account no link is requested; noMembership<GeneratePaymentLinkResponse>()
    // gives the result instead.
    val linkS = payS.callApi(tokenS, scheduler) { token, (chargeId, remoteId) ->
        remoteId?.let { apiGeneratePaymentLink(token, GeneratePaymentLinkParams(it, null, chargeId, null, CONTRACT_PAYMENT_CALLBACK)) }
                ?: noMembership<GeneratePaymentLinkResponse>()
    }
    // Only successful links give an order to follow. A failed link request opens nothing and
    // counts nothing.
    val orderS = linkS.ofType<ApiResult.Success<GeneratePaymentLinkResponse>>().map { it.data.orderId }
    // Each order is followed until its payment ends.
    val finishedS = orderS.flatMap { finishedPaymentsS(listOf(it), refreshTickS, tokenS, apiGetPaymentStatus, scheduler).take(1) }
            .observeOn(scheduler).shareEventsForever()

    // The counter adds 1 for each order and subtracts 1 for each finish. For example, two orders
    // and then one finish give 1, 2, 1, so the flag stays true and is emitted once. It turns false
    // only when the second finish brings the count back to 0. The busy flag, by contrast, covers
    // only the link request.
    return ContractPaymentsAppOutput(
            Observable.merge(orderS.map { 1 }, finishedS.map { -1 }).scan(0) { n, d -> n + d }.map { it > 0 }.distinctUntilChanged()
                    .shareStatesForever(),
            busyS(payS, linkS)
    ) to Observable.merge(linkS.openOrNotifyS { it.url }, finishedS.concatMap { it.outcomeCommandS(DataType.Contracts) })
}
