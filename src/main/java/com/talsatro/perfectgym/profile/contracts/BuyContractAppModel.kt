/*
 * Turns each contract Buy event into an API call for a create-contract link. The call is built
 * from the event's club and payment plan ids. A successful link's URL is kept as screen state and
 * handed to openOrNotifyS, which gives the command stream. The busy flag is true from the Buy
 * event until its result arrives, whether success or failure.
 */
package com.talsatro.perfectgym.profile.contracts

import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.BuyContractAppOutput
import com.talsatro.perfectgym.data.CreateContractLink
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateCreateContractLinkParams
import com.talsatro.perfectgym.profile.busyS
import com.talsatro.perfectgym.util.callApi
import com.talsatro.perfectgym.profile.products.openOrNotifyS
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.startWithNull
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType

/** The page that makes a contract of the payment plan in the club, opened in the browser; the API finds the member by the token. */
fun buyContractAppModel(
        contractEventS: Observable<AppEvent.User.Account.Contract>,
        tokenS: Observable<Optional<String>>,
        apiGenerateCreateContractLink: (String, GenerateCreateContractLinkParams) -> Single<CreateContractLink>,
        scheduler: Scheduler
): Pair<BuyContractAppOutput, Observable<AppCommand>> {
    // Shared because the same event starts the call and raises the busy flag.
    val buyS = contractEventS.ofType<AppEvent.User.Account.Contract.Buy>().shareEventsForever()
    val linkS = buyS.callApi(tokenS, scheduler) { token, buy ->
        apiGenerateCreateContractLink(token, GenerateCreateContractLinkParams(null, buy.clubId, buy.paymentPlanId))
    }
    // The URL state starts with null, so the screen has a value before any purchase. Only
    // successful links replace that value.
    return BuyContractAppOutput(
            linkS.ofType<ApiResult.Success<CreateContractLink>>().map { it.data.url }.startWithNull().shareStatesForever(),
            busyS(buyS, linkS)
    ) to linkS.openOrNotifyS { it.url }
}
