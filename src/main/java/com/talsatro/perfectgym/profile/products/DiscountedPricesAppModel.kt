/*
 * Works out the member's discounted prices for the catalogue's products in the selected shopping
 * club. Token, club, the catalogue's product ids and refresh events are combined, and each
 * combination starts one price request. A newer combination drops the request before it. Each
 * request first emits an empty Optional and then its wrapped result, so this one shared stream
 * gives three things: the last prices that arrived, a waiting flag, and notify commands for
 * failures.
 */
package com.talsatro.perfectgym.profile.products

import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AvailableProduct
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DiscountedPricesAppOutput
import com.talsatro.perfectgym.data.DiscountedProductPrice
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.entitiesendpoint.requests.DiscountedProductPriceParams
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType

/** The member's prices of the catalogue's products in the club, asked again on each change and on a refresh of products. */
fun discountedPricesAppModel(
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        selectedClubForShoppingS: Observable<Optional<Long>>,
        catalogS: Observable<List<AvailableProduct>>,
        apiGetDiscountedProductPrice: (String, DiscountedProductPriceParams) -> Single<List<DiscountedProductPrice>>,
        scheduler: Scheduler
): Pair<DiscountedPricesAppOutput, Observable<AppCommand>> {
    // Only refreshes of products or of all data count. Each is turned into Unit because only the
    // fact that it happened matters.
    val refreshS = eventS.ofType<AppEvent.User.Refresh>().filter { it.type == DataType.Products || it.type == DataType.All }.map { }
    // Without a token, a club or products there is nothing to ask; a newer request drops the answer to an older one.
    // None while a request waits for its answer.
    val idsS = catalogS.map { products -> products.map { it.id } }.distinctUntilChanged()
    // combineLatest emits nothing until each source has emitted once, so the refresh stream starts
    // with Unit. Without it, no prices would be asked until the first refresh event.
    val resultS = Observables.combineLatest(tokenS, selectedClubForShoppingS, idsS, refreshS.startWith(Unit)) { token, clubId, ids, _ ->
        Triple(token.value, clubId.value, ids)
    }.switchMap { (token, clubId, ids) ->
        val pricesS: Single<ApiResult<List<DiscountedProductPrice>>> =
                if (token == null || clubId == null || ids.isEmpty()) Single.just(ApiResult.Success(emptyList()))
                else apiGetDiscountedProductPrice(token, DiscountedProductPriceParams(clubId, ids))
                        .map<ApiResult<List<DiscountedProductPrice>>> { ApiResult.Success(it) }.onErrorReturn { ApiResult.Failure(it) }
        // The leading empty Optional marks the time between the start of a request and its answer.
        // The answer, Success or Failure, then follows as a filled Optional.
        pricesS.toObservable().map { it.optional }.startWith(Optional(null))
    }
            .observeOn(scheduler).shareStatesForever()

    // The prices drop both the waiting marks and the failures. A failed or pending request
    // therefore leaves the last successful list in place, and the list starts empty. The flag is
    // true from the start of a request until its answer. Each failure becomes a notify command.
    return DiscountedPricesAppOutput(
            resultS.filterNotNull().ofType<ApiResult.Success<List<DiscountedProductPrice>>>().map { it.data }
                    .startWith(emptyList<DiscountedProductPrice>()).shareStatesForever(),
            resultS.map { it.isNull() }.distinctUntilChanged().shareStatesForever()
    ) to resultS.filterNotNull().ofType<ApiResult.Failure<List<DiscountedProductPrice>>>().mapToNotifyAppCommandS().filterNotNull()
}
