/*
 * Builds the clubs model from the stored clubs, companies and favourites and from the selected
 * membership. It derives several streams: the clubs of the current companies, that list narrowed
 * by the chosen filter, the details of a chosen club and of the home club, a running people count
 * per club, and the favourite club ids. Favourite changes go through the API, and each success
 * triggers a clubs refetch alongside the refresh tick. Failures of every source are merged into
 * one stream, while filter changes and favourite failures become commands.
 */
package com.talsatro.perfectgym.clubs

import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ClubDetails
import com.talsatro.perfectgym.data.ClubsAppOutput
import com.talsatro.perfectgym.data.ClubsFilterType
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbClub
import com.talsatro.perfectgym.data.DbCompany
import com.talsatro.perfectgym.data.DbFavouriteClub
import com.talsatro.perfectgym.data.DbFeatureSetting
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.SaveSelectedClubsFilter
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.WEEK_DAYS
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType
import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit

/** The visible clubs of the company, or all visible clubs for null. */
fun List<DbClub>.filterAvailable(companyId: Long?): List<DbClub> =
        filter { it.isVisible && (companyId == null || it.companyId == companyId) }

fun clubsAppModel(
        eventS: Observable<AppEvent>,
        dataRepo: DataRepo,
        tokenS: Observable<Optional<String>>,
        selectedCompanyIdS: Observable<Optional<Long>>,
        selectedRemoteAccountS: Observable<Optional<RemoteAccountDetails>>,
        currentTimeS: Observable<Instant>,
        refreshTickS: Observable<Unit>,
        featureSettingsS: Observable<List<DbFeatureSetting>>,
        logoutS: Observable<Unit>,
        visibleCompaniesS: Observable<List<DbCompany>>,
        clubsS: Observable<DbLoadResult<List<DbClub>>>,
        visibleClubsS: Observable<DbLoadResult<List<DbClub>>>,
        clubDetailsS: (Long, Instant, Instant) -> Observable<DbLoadResult<ClubDetails>>,
        favouriteClubS: Observable<DbLoadResult<List<DbFavouriteClub>>>,
        apiAddClubToFavourites: (String, Long) -> Single<EmptyResponse>,
        apiRemoveClubFromFavourites: (String, Long) -> Single<EmptyResponse>,
        oldSelectedClubsFilter: ClubsFilterType?,
        scheduler: Scheduler
): Pair<ClubsAppOutput, Observable<AppCommand>> {
    val allClubsS = clubsS.shareStatesForever()
    val visibleS = visibleClubsS.shareStatesForever()
    // The clubs of the visible companies and of the selected membership's company.
    val currentFullListS = Observables.combineLatest(allClubsS.dataOr(emptyList()), visibleCompaniesS, selectedCompanyIdS) { clubs, companies, companyId ->
        val companyIds = companies.map { it.id } + listOfNotNull(companyId.value)
        clubs.filter { it.companyId in companyIds }
    }.distinctUntilChanged().shareStatesForever()

    // Logging out resets the filter to ALL. The starting saved filter is not a change, which is
    // why the save command skips the first value.
    val filterTypeS = eventS.ofType<AppEvent.User.Clubs.ChooseClubsFilter>().map { it.type }
            .mergeWith(logoutS.map { ClubsFilterType.ALL })
            .startWith(oldSelectedClubsFilter ?: ClubsFilterType.ALL)
            .distinctUntilChanged()
            .shareStatesForever()

    // Unlike the class types model, this passes the scheduler, so the API results arrive on it.
    val favourites = favouriteCall(eventS.ofType<AppEvent.User.Clubs.AddToFavourites>().map { it.clubId },
            eventS.ofType<AppEvent.User.Clubs.RemoveFromFavourites>().map { it.clubId },
            tokenS, apiAddClubToFavourites, apiRemoveClubFromFavourites, scheduler)
    // The tick's first value is left to the data model's fetch at start.
    val fetchS = dataRepo.fetchData(DataType.Clubs, tokenS, selectedCompanyIdS, selectedRemoteAccountS.remoteIdS(),
            Observable.merge(refreshTickS.skip(1), favourites.successS)).streamS.alsoSubscribed()
    val favouriteIdsS = favouriteClubS.dataOr(emptyList()).map { list -> list.map { it.clubId }.toSet() }
            .distinctUntilChanged().shareStatesForever()

    // A club's details with its opening hours for the coming week.
    fun detailsS(clubIdS: Observable<Optional<Long>>) = Observables.combineLatest(clubIdS.distinctUntilChanged(), currentTimeS) { id, now -> id to now }
            .switchMap { (id, now) ->
                id.value?.let { clubDetailsS(it, now, now.plus(WEEK_DAYS.toLong(), ChronoUnit.DAYS)) } ?: Observable.just<DbLoadResult<ClubDetails>>(DbLoadResult.Empty)
            }
            .shareStatesForever()
    // The chosen club starts as none and logout clears it, so detailsS emits Empty for it until
    // the member picks a club.
    val selectedResultS = detailsS(eventS.ofType<AppEvent.User.Clubs.ChooseClubDetails>().map { it.clubId.optional }
            .mergeWith(logoutS.map { null.optional }).startWith(null.optional))
    // Follows the selected membership's home club. A membership without one, or no membership at
    // all, gives Empty.
    val homeResultS = detailsS(selectedRemoteAccountS.map { it.value?.homeClubId.optional })
    // Only a successful load yields details; loading, empty and failed results all become none.
    fun Observable<DbLoadResult<ClubDetails>>.detailsOrNull() =
            map { (it as? DbLoadResult.Success)?.data.optional }.distinctUntilChanged().shareStatesForever()
    val selectedDetailsS = selectedResultS.detailsOrNull()
    val homeDetailsS = homeResultS.detailsOrNull()
    // Keeps the latest people count per club id from either details stream. Entries are added or
    // overwritten but never removed; for example, details of club 2 with 10 and then 12 people
    // leave {2: 12}.
    val peopleInClubsS = Observable.merge(selectedDetailsS, homeDetailsS).filterNotNull()
            .scan(emptyMap<Long, Int>()) { people, details -> people + (details.club.id to details.peopleInClub) }
            .distinctUntilChanged().shareStatesForever()

    // filterAvailable(null) keeps the visible clubs of any company, because the list is already
    // limited to the current companies. HOME keeps at most the home club, and nothing when no
    // membership is selected.
    val filteredListS = Observables.combineLatest(currentFullListS, filterTypeS, favouriteIdsS, selectedRemoteAccountS) { clubs, type, favouriteIds, account ->
        clubs.filterAvailable(null).filter {
            when (type) {
                ClubsFilterType.ALL -> true
                ClubsFilterType.FAVOURITES -> it.id in favouriteIds
                ClubsFilterType.HOME -> it.id == account.value?.homeClubId
            }
        }
    }.shareStatesForever()

    val failureS = Observable.mergeArray(favourites.failureS, fetchS.ofType<Failure>(), allClubsS.ofType<Failure>(),
            visibleS.ofType<Failure>(), selectedResultS.ofType<Failure>(), homeResultS.ofType<Failure>())
    val commandS = Observable.merge<AppCommand>(filterTypeS.skip(1).map { SaveSelectedClubsFilter(it) }, favourites.failureS.notifyS())
    // The visible list falls back to empty when its load result has no data.
    return ClubsAppOutput(currentFullListS, visibleS.dataOr(emptyList()).shareStatesForever(), filteredListS, filterTypeS,
            selectedDetailsS, homeDetailsS, peopleInClubsS, favouriteIdsS, favourites.isBusyS, featureSettingsS, failureS) to commandS
}
