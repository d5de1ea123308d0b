package com.talsatro.perfectgym.available

import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.ClubDetails
import com.talsatro.perfectgym.data.CompanyAvailableAppOutput
import com.talsatro.perfectgym.data.DbCompany
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.Instant

/**
 * Whether the company of the selected membership is active, and whether the universal app shows it (always so in a
 * company's own app). With no membership selected, or its company not loaded, both are true.
 */
fun companyAvailableAppModel(
        allCompaniesS: Observable<List<DbCompany>>,
        allRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
        isUniversalS: Observable<Boolean>,
        @Suppress("UNUSED_PARAMETER") clubDetailsS: (Long, Instant, Instant) -> Observable<DbLoadResult<ClubDetails>>,
        scheduler: Scheduler
): Pair<CompanyAvailableAppOutput, Observable<AppCommand>> {
    val companyS = Observables.combineLatest(allCompaniesS, allRemoteAccountsS) { companies, accounts ->
        accounts.firstOrNull { it.isSelected }?.let { account -> companies.firstOrNull { it.id == account.companyId } }.optional
    }.observeOn(scheduler).shareStatesForever()
    val isActiveS = companyS.map { it.value?.isActive ?: true }.distinctUntilChanged().shareStatesForever()
    val isVisibleS = Observables.combineLatest(companyS, isUniversalS) { company, isUniversal -> !isUniversal || company.value?.isVisibleInUniversal ?: true }
            .distinctUntilChanged().shareStatesForever()
    return CompanyAvailableAppOutput(isActiveS, isVisibleS) to Observable.empty()
}
