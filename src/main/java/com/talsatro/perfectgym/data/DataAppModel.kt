/*
 * Turns refresh requests, periodic ticks, a change of selected membership and changes of selected
 * clubs into fetches. Each fetch is tagged with a company and remote account and runs only while a
 * token is present. A token that arrives after start counts as a login: it triggers a full fetch
 * and drives the login progress flag. Database cleanup runs on clear requests, successful fetches
 * and ticks, through subscriptions made here. The returned command stream is empty.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.CLASSES_GRACE_PERIOD
import com.talsatro.perfectgym.util.LogLevel
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.log
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType
import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit

data class DataAppOutput(val refreshDataResultS: Observable<FetchDataResult<Unit>>, val loginInProgressS: Observable<Boolean>)

// What the database keeps per company or remote account, so what a newly selected membership needs.
private val MEMBERSHIP_DATA = listOf(DataType.Clubs, DataType.Classes, DataType.Bookings, DataType.Ratings, DataType.Trainers,
        DataType.PersonalTrainings, DataType.Products, DataType.Contracts, DataType.Notifications, DataType.Referrals,
        DataType.PerfectScore, DataType.Settings)

/**
 * Example for request(): accounts A (company 1) and B (company 1, selected) give company 1 the
 * remoteId of B, because true sorts first. A company with no account gives a null remoteId.
 */
private data class Request(val type: DataType, val companyId: Long?, val remoteId: Long?)

// The member's remote account in the company, the selected one first.
private fun request(type: DataType, companyId: Long?, accounts: List<RemoteAccountDetails>) =
        Request(type, companyId, accounts.sortedByDescending { it.isSelected }.firstOrNull { it.companyId == companyId }?.remoteId)

/**
 * One action runs at a time, in arrival order. An error is logged and swallowed so that later
 * items still run.
 */
private fun <T> Observable<T>.runEach(action: (T) -> Completable) =
        concatMapCompletable { action(it).doOnError { e -> log("data: $e", LogLevel.ERROR) }.onErrorComplete() }.subscribe()

fun dataAppModel(
        dataRepo: DataRepo,
        refreshRequestS: Observable<DataType>,
        clearUserDataRequestS: Observable<Unit>,
        clearMembershipDataRequestS: Observable<Unit>,
        tokenS: Observable<Optional<String>>,
        dbClearUserData: () -> Completable,
        dbClearMembershipData: () -> Completable,
        dbClearDeletedData: () -> Completable,
        dbClearOutdatedEntities: (Instant) -> Completable,
        activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
        refreshTickS: Observable<Instant>,
        selectedClubDetailsS: Observable<Optional<ClubDetails>>,
        refreshClassesS: Observable<Unit>,
        selectedClubsCompaniesIdsS: Observable<List<Long>>,
        scheduler: Scheduler
): Pair<DataAppOutput, Observable<AppCommand>> {
    // startWith gives the combineLatest below an accounts value before any account loads.
    val accountsS = activeRemoteAccountsS.startWith(emptyList<RemoteAccountDetails>()).shareStatesForever()
    fun selectedCompany(accounts: List<RemoteAccountDetails>) = accounts.firstOrNull { it.isSelected }?.companyId

    // Example for the selection source: remote ids 5, 5, null, 7 give nothing for the first 5
    // (skipped), nothing for its repeat and nothing for null. For 7 they give all 12
    // MEMBERSHIP_DATA types.
    val typeS = Observable.mergeArray(
            refreshRequestS,
            refreshTickS.map { DataType.All },
            // The selection restored at start is covered by the tick; a later one needs its membership's data.
            activeRemoteAccountsS.map { list -> list.firstOrNull { it.isSelected }?.remoteId.optional }.distinctUntilChanged().skip(1)
                    .filter { it.isNotNull() }.flatMapIterable { MEMBERSHIP_DATA },
            refreshClassesS.map { DataType.Classes },
            selectedClubsCompaniesIdsS.map { DataType.Classes })
    // Classes are fetched for the selected membership's company and for the company of every selected club.
    val typeRequestS = typeS.pairWithLatestFrom(Observables.combineLatest(accountsS, selectedClubsCompaniesIdsS.startWith(emptyList<Long>())))
            .flatMapIterable { (type, context) ->
                val (accounts, clubsCompanies) = context
                // Example: type Classes, selected company 3 and club companies [3, 8] give
                // requests for 3 and 8, with the repeated 3 dropped. Any other type gives one
                // request for company 3, or one with a null company when none is selected.
                if (type != DataType.Classes) listOf(request(type, selectedCompany(accounts), accounts))
                else (listOfNotNull(selectedCompany(accounts)) + clubsCompanies).distinct().map { request(type, it, accounts) }
            }
    // Refetches a company's clubs only when the id of the shown club changes.
    val clubRequestS = selectedClubDetailsS.map { it.value?.club.optional }.filterNotNull()
            .distinctUntilChanged { a, b -> a.id == b.id }
            .pairWithLatestFrom(accountsS)
            .map { (club, accounts) -> request(DataType.Clubs, club.companyId, accounts) }

    // take(1) keeps only the first value, so each fetch yields one result.
    fun fetch(r: Request) = dataRepo.fetchData(r.type, tokenS, Observable.just(r.companyId.optional),
            Observable.just(r.remoteId.optional), Observable.just(Unit)).streamS.take(1)

    val fetchResultS = Observable.merge(typeRequestS, clubRequestS)
            .filterByOther(tokenS.map { it.isNotNull() })
            .flatMap { fetch(it) }

    // A restored token is no login: only a later token is. Its first fetch (everything of the member, not of the
    // accounts still stored from before) runs while the login is in progress.
    val loginFetchS = tokenS.skip(1).distinctUntilChanged().filterNotNull()
            .switchMap { fetch(Request(DataType.All, null, null)).map { it.optional }.startWith(null.optional) }
            .shareEventsForever()
    // True from the empty Optional that each login fetch starts with until its result arrives.
    // switchMap drops an older login's fetch when a newer token comes.
    val loginInProgressS = loginFetchS.map { it.isNull() }.startWith(false).distinctUntilChanged().shareStatesForever()

    val refreshDataResultS = Observable.merge(fetchResultS, loginFetchS.filterNotNull())
            .observeOn(scheduler)
            .shareEventsForever()

    clearUserDataRequestS.runEach { dbClearUserData() }
    clearMembershipDataRequestS.runEach { dbClearMembershipData() }
    refreshDataResultS.ofType<FetchDataResult.Success<Unit>>().runEach { dbClearDeletedData() }
    // Clears entities older than the tick moved back by CLASSES_GRACE_PERIOD days.
    refreshTickS.runEach { dbClearOutdatedEntities(it.minus(CLASSES_GRACE_PERIOD, ChronoUnit.DAYS)) }

    return DataAppOutput(refreshDataResultS, loginInProgressS) to Observable.empty()
}
