package com.talsatro.perfectgym.membership.find

import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.CompaniesAppOutput
import com.talsatro.perfectgym.data.DbCompany
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

/**
 * The companies in the database; the visible ones are the active ones, in the universal app only those shown there.
 * The company chosen to look for a membership in is null until one is chosen.
 */
fun companiesAppModel(
        chooseMembershipCompanyS: Observable<AppEvent.User.Account.ChooseMembershipCompany>,
        isUniversalS: Observable<Boolean>,
        companiesS: Observable<DbLoadResult<List<DbCompany>>>
): Pair<CompaniesAppOutput, Observable<AppCommand>> {
    val allCompaniesS = companiesS.dataOr(emptyList()).distinctUntilChanged().shareStatesForever()
    val visibleCompaniesS = Observables.combineLatest(allCompaniesS, isUniversalS) { companies, isUniversal ->
        companies.filter { it.isActive && (!isUniversal || it.isVisibleInUniversal) }
    }.distinctUntilChanged().shareStatesForever()
    val chosenCompanyS = Observables.combineLatest(chooseMembershipCompanyS.map { it.companyId }, allCompaniesS) { id, companies ->
        companies.firstOrNull { it.id == id }.optional
    }.startWith(null.optional).distinctUntilChanged().shareStatesForever()
    return CompaniesAppOutput(allCompaniesS, visibleCompaniesS, chosenCompanyS) to Observable.empty()
}
