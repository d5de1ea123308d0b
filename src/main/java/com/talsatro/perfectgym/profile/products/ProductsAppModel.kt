/*
 * Builds the product screen: products of the selected club, categories of the selected company,
 * bought products, and the payment plans still on offer. A repository fetch of product data runs
 * on ticks and on changes of club, company or login. The database loads are keyed by club or
 * company, and a new key replaces the load for the old one. Failures of the fetch and of every
 * load are merged into notify commands.
 */
package com.talsatro.perfectgym.profile.products

import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AvailableProduct
import com.talsatro.perfectgym.data.BoughtProduct
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbProductCategory
import com.talsatro.perfectgym.data.ProductPaymentPlan
import com.talsatro.perfectgym.data.ProductsAppOutput
import com.talsatro.perfectgym.data.RemoteAccountContract
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType
import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit

/**
 * refreshTickS is both a fetch trigger and the clock. Its Instant sets the window for bought
 * products and decides which contracts are still running.
 */
fun productsAppModel(
        dataRepo: DataRepo,
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        refreshTickS: Observable<Instant>,
        activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
        selectedCompanyIdS: Observable<Optional<Long>>,
        selectedClubForShoppingS: Observable<Optional<Long>>,
        boughtProductsS: (Instant) -> Observable<DbLoadResult<List<BoughtProduct>>>,
        availableProductsInClubS: (Long) -> Observable<DbLoadResult<List<AvailableProduct>>>,
        productCategoriesS: (Long) -> Observable<DbLoadResult<List<DbProductCategory>>>,
        productPaymentPlansS: Observable<DbLoadResult<List<ProductPaymentPlan>>>,
        contractsS: Observable<List<RemoteAccountContract>>,
        paymentPlanIdsS: (Long) -> Observable<DbLoadResult<List<Long>>>
): Pair<ProductsAppOutput, Observable<AppCommand>> {
    // Repeats of the same club are dropped, so they neither restart the club's loads nor trigger a
    // fetch.
    val clubIdS = selectedClubForShoppingS.distinctUntilChanged().shareStatesForever()
    // The fetch reads company and remote id from this one stream before the trigger, so the trigger finds both new.
    val idsS = Observables.combineLatest(selectedCompanyIdS, activeRemoteAccountsS.selectedRemoteIdS()).distinctUntilChanged()
            .shareStatesForever()
    // Fetched on each tick and each change of club or company while logged in.
    val fetchS = dataRepo.fetchData(DataType.Products, tokenS, idsS.map { it.first }, idsS.map { it.second },
            Observables.combineLatest(refreshTickS, idsS, clubIdS, tokenS.map { it.isNotNull() }.distinctUntilChanged()) { _, _, _, isLoggedIn -> isLoggedIn }
                    .filter { it }.map { }).streamS

    // Products of the latest club. Without a club this is Empty.
    val productsResultS = clubIdS.switchLoad(availableProductsInClubS)
    // Categories depend on the company, not on the club.
    val categoriesResultS = selectedCompanyIdS.distinctUntilChanged().switchLoad(productCategoriesS)
    // Ids of the plans offered in the latest club.
    val planIdsResultS = clubIdS.switchLoad(paymentPlanIdsS)
    // Shared because both the plans output and the failures read it.
    val plansResultS = productPaymentPlansS.shareStatesForever()
    // Each tick replaces the previous load with one reaching back 365 days from that tick's
    // instant.
    val boughtResultS = refreshTickS.switchMap { boughtProductsS(it.minus(365, ChronoUnit.DAYS)) }.shareStatesForever()
    // A new club shows all its categories again.
    val categoryIdS = clubIdS.switchMap {
        // Before any choice the Optional is empty, so all of the club's products show.
        eventS.ofType<AppEvent.User.Products.ChooseCategory>().map { it.categoryId.optional }.startWith(Optional(null))
    }

    // Failures of the fetch and of the five loads.
    val failureS = Observable.mergeArray(fetchS.ofType<Failure>(), productsResultS.ofType<Failure>(), categoriesResultS.ofType<Failure>(),
            planIdsResultS.ofType<Failure>(), plansResultS.ofType<Failure>(), boughtResultS.ofType<Failure>())
            .shareEventsForever()

    // With category 7 chosen, only products whose categoryId is 7 remain. With no category chosen,
    // the list passes unchanged.
    return ProductsAppOutput(
            Observables.combineLatest(productsResultS.dataOr(emptyList()), categoryIdS) { products, categoryId ->
                categoryId.value?.let { id -> products.filter { it.categoryId == id } } ?: products
            }.distinctUntilChanged().shareStatesForever(),
            categoriesResultS.dataOr(emptyList()).shareStatesForever(),
            boughtResultS.dataOr(emptyList()).shareStatesForever(),
            // A plan of which the member holds a contract not yet ended is not offered again.
            Observables.combineLatest(planIdsResultS.dataOr(emptyList()), plansResultS.dataOr(emptyList()), contractsS, refreshTickS) { ids, plans, contracts, now ->
                val held = contracts.filter { it.endDate?.isAfter(now) ?: true }.mapNotNull { it.paymentPlanId }
                // A contract without an end date counts as held. A plan must also be among the
                // club's plan ids. For example, ids [1, 2, 3] and a running contract on plan 2
                // give plans 1 and 3. Nothing is emitted before the first tick.
                plans.filter { it.id in ids && it.id !in held }
            }.distinctUntilChanged().shareStatesForever()
    ) to failureS.mapToNotifyAppCommandS().filterNotNull()
}

/** What [load] gives for the latest id; Empty while there is none. */
private fun <T> Observable<Optional<Long>>.switchLoad(load: (Long) -> Observable<DbLoadResult<T>>): Observable<DbLoadResult<T>> =
        switchMap { id -> id.value?.let(load) ?: Observable.just(DbLoadResult.Empty) }.shareStatesForever()
