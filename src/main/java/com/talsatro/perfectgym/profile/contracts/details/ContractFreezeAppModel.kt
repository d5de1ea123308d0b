/*
 * Opens the freeze page of the selected contract. Each Freeze event is swapped for the latest
 * selected contract id, and the API is asked for the freeze link of that contract. As with buying
 * a contract, a successful link's URL becomes screen state and is handed to openOrNotifyS, and a
 * busy flag runs from the event until the result.
 */
package com.talsatro.perfectgym.profile.contracts.details

import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ContractFreezeAppOutput
import com.talsatro.perfectgym.data.ContractFreezeLink
import com.talsatro.perfectgym.profile.busyS
import com.talsatro.perfectgym.util.callApi
import com.talsatro.perfectgym.profile.products.openOrNotifyS
import com.talsatro.perfectgym.util.CONTRACT_FREEZE_CALLBACK
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.startWithNull
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType

/** The freeze page of the selected contract, opened in the browser. */
fun contractFreezeAppModel(
        contractEventS: Observable<AppEvent.User.Account.Contract>,
        tokenS: Observable<Optional<String>>,
        selectedContractIdS: Observable<Optional<Long>>,
        apiContractFreezeLink: (String, Long, String) -> Single<ContractFreezeLink>,
        scheduler: Scheduler
): Pair<ContractFreezeAppOutput, Observable<AppCommand>> {
    // mapToLatestFrom replaces the event with the latest selected id. filterNotNull drops the
    // event when no contract is selected, so no call is made without an id.
    val freezeS = contractEventS.ofType<AppEvent.User.Account.Contract.Freeze>().mapToLatestFrom(selectedContractIdS).filterNotNull()
            .shareEventsForever()
    // CONTRACT_FREEZE_CALLBACK goes to the API with each request.
    val linkS = freezeS.callApi(tokenS, scheduler) { token, contractId -> apiContractFreezeLink(token, contractId, CONTRACT_FREEZE_CALLBACK) }
    return ContractFreezeAppOutput(
            linkS.ofType<ApiResult.Success<ContractFreezeLink>>().map { it.data.url }.startWithNull().shareStatesForever(),
            busyS(freezeS, linkS)
    ) to linkS.openOrNotifyS { it.url }
}
