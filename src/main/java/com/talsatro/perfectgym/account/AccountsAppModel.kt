/*
 * Builds the account screen's reactive state from database streams and user events. Four user
 * actions become API calls through callWithToken: selecting a membership, updating the account,
 * uploading a photo and discovering a membership. Their successes lead either to a repository
 * refresh of the account, or to a clear-then-refetch of data after a membership switch. Their
 * failures, together with refresh failures, are turned into commands by mapToNotifyAppCommandS.
 * Memberships are narrowed to active ones and, outside the universal app, to known companies.
 * Contracts and charges are narrowed to the selected membership and contract.
 */
package com.talsatro.perfectgym.account

import com.talsatro.perfectgym.appresult.loadedOrNull
import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.CallSuccess
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AccountAppOutput
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AppEvent.User.Account.ChoosePhoto
import com.talsatro.perfectgym.data.AppEvent.User.Account.DiscoverRemoteAccount
import com.talsatro.perfectgym.data.AppEvent.User.Account.SelectContract
import com.talsatro.perfectgym.data.AppEvent.User.Account.SelectRemoteAccount
import com.talsatro.perfectgym.data.AppEvent.User.Account.UpdateAccount
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbAccount
import com.talsatro.perfectgym.data.DbCompany
import com.talsatro.perfectgym.data.DbContractCharge
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.RemoteAccountContract
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.RequestPhoto
import com.talsatro.perfectgym.data.UpdateAccountResponse
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.entitiesendpoint.requests.ApiDiscoverRemoteAccountsParams
import com.talsatro.perfectgym.entitiesendpoint.requests.UpdateAccountParams
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType
import java.io.File

/** The company of the selected account in the list, or null when none is selected. */
fun Observable<List<RemoteAccountDetails>>.mapToSelectedCompanyId(): Observable<Optional<Long>> =
        map { accounts -> accounts.firstOrNull { it.isSelected }?.companyId.optional }

/**
 * Each request sent with the latest token through [call]: null at once (the call is under way), then its
 * result on [scheduler] (a Failure when logged out). A newer request drops the result of a pending one.
 */
fun <E, T> Observable<E>.callWithToken(tokenS: Observable<Optional<String>>, scheduler: Scheduler,
                                       call: (String, E) -> Single<T>): Observable<Optional<ApiResult<T>>> =
        pairWithLatestFrom(tokenS)
                .switchMap { (request, token) ->
                    val resultS = token.value?.let { call(it, request).map<ApiResult<T>> { ApiResult.Success(it) }.onErrorReturn { ApiResult.Failure(it) } }
                            ?: Single.just<ApiResult<T>>(ApiResult.Failure(DI.translate(R.string.android_error_not_logged)))
                    // The leading null is what inProgressS reads as busy. Example: requests A then
                    // B before A answers emit null, null, then only B's result, because switchMap
                    // drops A's Single. observeOn puts results on the given scheduler.
                    resultS.map { it.optional }.toObservable().observeOn(scheduler).startWith(null.optional)
                }
                .shareEventsForever()

/** True while a call of [callWithToken] is under way. */
fun Observable<out Optional<*>>.inProgressS(): Observable<Boolean> =
        map { it.isNull() }.startWith(false).distinctUntilChanged().shareStatesForever()

/**
 * The api parameters take the token first, matching the bound PerfectGymApi references such as
 * PGAppModelDiscoverRemoteAccount. This lets callWithToken pass the latest token and the event's
 * argument.
 */
fun accountsAppModel(
        dataRepo: DataRepo,
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        logoutS: Observable<Unit>,
        allCompaniesS: Observable<List<DbCompany>>,
        isUniversalS: Observable<Boolean>,
        apiUpdateAccount: (String, UpdateAccountParams) -> Single<UpdateAccountResponse>,
        apiUpdateAccountPhoto: (String, File) -> Single<UpdateAccountResponse>,
        apiSelectRemoteAccount: (String, Long) -> Single<EmptyResponse>,
        apiDiscoverRemoteAccount: (String, ApiDiscoverRemoteAccountsParams) -> Single<EmptyResponse>,
        userAccountS: Observable<DbLoadResult<DbAccount>>,
        remoteAccountsDetailsS: Observable<DbLoadResult<List<RemoteAccountDetails>>>,
        remoteAccountContractsS: Observable<DbLoadResult<List<RemoteAccountContract>>>,
        contractChargesS: Observable<DbLoadResult<List<DbContractCharge>>>,
        scheduler: Scheduler
): Pair<AccountAppOutput, Observable<AppCommand>> {
    // Equal consecutive lists are dropped here, so the filters below recompute only when the
    // membership data changes.
    val allRemoteAccountsS = remoteAccountsDetailsS.dataOr(emptyList()).distinctUntilChanged().shareStatesForever()
    // A company's own app shows only the memberships of its companies; the universal app shows all.
    val activeRemoteAccountsS = Observables.combineLatest(allRemoteAccountsS, allCompaniesS, isUniversalS) { accounts, companies, isUniversal ->
        accounts.filter { account -> account.isActive && (isUniversal || companies.any { it.id == account.companyId }) }
    }.distinctUntilChanged().shareStatesForever()
    // This reads the filtered list. A membership flagged selected still yields empty when it is
    // inactive, or when its company is unknown outside the universal app.
    val selectedRemoteAccountS = activeRemoteAccountsS.map { accounts -> accounts.firstOrNull { it.isSelected }.optional }
            .distinctUntilChanged().shareStatesForever()
    // Another membership chosen within one login: the first one a login shows is no change.
    val selectedRemoteAccountChangedS = tokenS.distinctUntilChanged()
            .switchMap { selectedRemoteAccountS.map { it.value?.remoteId.optional }.filterNotNull().distinctUntilChanged().skip(1) }
            .map { }.shareEventsForever()

    // The select call's response body is not used. Only whether it succeeded matters, to
    // afterSelectS below.
    val selectS = eventS.ofType<SelectRemoteAccount>().callWithToken(tokenS, scheduler) { token, e -> apiSelectRemoteAccount(token, e.remoteId) }
    // Once the API has switched the membership, the old one's data is cleared, and only then is all data fetched again.
    val afterSelectS = selectS.filterNotNull().ofType<CallSuccess>().flatMap { Observable.just(true, false) }.shareEventsForever()
    val updateS = eventS.ofType<UpdateAccount>().callWithToken(tokenS, scheduler) { token, e -> apiUpdateAccount(token, e.params) }
    // Any PhotoPicked event in eventS starts an upload of that file, whatever screen asked for the
    // photo.
    val photoS = eventS.ofType<AppEvent.System.PhotoPicked>().callWithToken(tokenS, scheduler) { token, e -> apiUpdateAccountPhoto(token, e.photo.file) }
    val discoverS = eventS.ofType<DiscoverRemoteAccount>().callWithToken(tokenS, scheduler) { token, e -> apiDiscoverRemoteAccount(token, e.params) }
    // The changed account, or the membership found, comes into the database with the account's data.
    val refreshAccountTriggerS = Observable.merge(updateS, photoS, discoverS).filterNotNull().ofType<CallSuccess>().map { }
    // Each trigger re-reads the account using the latest token and the selected membership's
    // company and remote id. The emissions of streamS also end the in-progress flag and feed
    // failureS.
    val refreshAccountS = dataRepo.fetchData(DataType.Account, tokenS, selectedRemoteAccountS.map { it.value?.companyId.optional },
            selectedRemoteAccountS.map { it.value?.remoteId.optional }, refreshAccountTriggerS).streamS
    // Turns true on a trigger and false on the next repository emission. Example: trigger, then
    // result gives false, true, false. With two triggers before one result, that first result
    // already turns it false.
    val refreshAccountInProgressS = Observable.merge(refreshAccountTriggerS.map { true }, refreshAccountS.map { false })
            .startWith(false).distinctUntilChanged().shareStatesForever()

    // Contracts of memberships other than the selected one are hidden. The list updates when
    // contracts reload or the selection changes.
    val contractsS = Observables.combineLatest(remoteAccountContractsS.dataOr(emptyList()), selectedRemoteAccountS) { contracts, selected ->
        contracts.filter { it.remoteId == selected.value?.remoteId }
    }.distinctUntilChanged().shareStatesForever()
    // A chosen contract is forgotten on logout and on a membership switch within a login, so a
    // contract of another membership is not left selected. Repeated clearings emit once thanks to
    // distinctUntilChanged.
    val selectedContractIdS = eventS.ofType<SelectContract>().map { it.contractId.optional }
            .mergeWith(Observable.merge(logoutS, selectedRemoteAccountChangedS).map { null.optional })
            .startWith(null.optional).distinctUntilChanged().shareStatesForever()
    // Charges are narrowed to the selected contract id and recomputed when either the charges or
    // the selection change.
    val contractChargeS = Observables.combineLatest(contractChargesS.dataOr(emptyList()), selectedContractIdS) { charges, id ->
        charges.filter { it.contractId == id.value }
    }.distinctUntilChanged().shareStatesForever()
    // The company is looked up among all companies rather than filtered by them. In the universal
    // app, a membership of an unlisted company therefore gives an empty company here.
    val selectedCompanyS = Observables.combineLatest(selectedRemoteAccountS, allCompaniesS) { selected, companies ->
        companies.firstOrNull { it.id == selected.value?.companyId }.optional
    }.distinctUntilChanged().shareStatesForever()

    // Refresh failures from the repository join the four API calls. Null in-progress markers are
    // removed first, so only finished results are checked for Failure.
    val failureS = Observable.mergeArray(selectS.filterNotNull(), updateS.filterNotNull(), photoS.filterNotNull(), discoverS.filterNotNull(),
            refreshAccountS).ofType<Failure>().shareEventsForever()
    // API successes produce no command here. They only reach the output streams.
    val commandS = Observable.merge(
            // carried out by DI.providePhotoRequester; the picked photo comes back as AppEvent.System.PhotoPicked
            eventS.ofType<ChoosePhoto>().map { RequestPhoto(it.source) },
            failureS.mapToNotifyAppCommandS().filterNotNull())

    // Each call's progress flag is built once and reused in the combined flags below, so each
    // combination shares one upstream.
    val updateInProgressS = updateS.inProgressS()
    val photoInProgressS = photoS.inProgressS()
    val discoverInProgressS = discoverS.inProgressS()
    // A photo upload counts both as an account update and as a photo update. Discovery counts as a
    // membership refresh together with the account refresh it triggers.
    return AccountAppOutput(
            userAccountS = userAccountS.loadedOrNull().distinctUntilChanged().shareStatesForever(),
            allRemoteAccountsS = allRemoteAccountsS,
            activeRemoteAccountsS = activeRemoteAccountsS,
            selectedRemoteAccountS = selectedRemoteAccountS,
            selectedRemoteAccountChangedS = selectedRemoteAccountChangedS,
            // Connected now, so that a later subscriber is not handed a logout of the past.
            clearUserDataRequestS = logoutS.publish().autoConnect(0),
            clearMembershipDataRequestS = afterSelectS.filter { it }.map { },
            refreshAllDataRequestS = afterSelectS.filter { !it }.map { },
            contractsS = contractsS,
            selectedContractIdS = selectedContractIdS,
            contractChargeS = contractChargeS,
            updateAccountInProgressS = Observables.combineLatest(updateInProgressS, photoInProgressS) { a, b -> a || b }
                    .distinctUntilChanged().shareStatesForever(),
            refreshRemoteAccountsInProgressS = Observables.combineLatest(discoverInProgressS, refreshAccountInProgressS) { a, b -> a || b }
                    .distinctUntilChanged().shareStatesForever(),
            selectRemoteAccountInProgressS = selectS.inProgressS(),
            updatePhotoInProgressS = photoInProgressS,
            discoverRemoteAccountInProgressS = discoverInProgressS,
            selectedCompanyS = selectedCompanyS,
            failureS = failureS
    ) to commandS
}
