/*
 * Builds the trainers part of the app model from user events, the token, the selected company,
 * club and membership, and streams loaded from the database. ChooseTrainer events select which
 * trainer to load. Add and remove events go through favouriteCall to the API, and its successes go
 * in as a further input to the repository's Trainers fetch. The club and company trainer lists and
 * the company skills reload through switchLoad whenever the selected id changes. Alongside the
 * output comes a command stream that notifies the failures of the favourite calls and of the
 * fetch.
 */
package com.talsatro.perfectgym.trainers

import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.clubs.alsoSubscribed
import com.talsatro.perfectgym.clubs.favouriteCall
import com.talsatro.perfectgym.clubs.notifyS
import com.talsatro.perfectgym.clubs.remoteIdS
import com.talsatro.perfectgym.clubs.switchLoad
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbFavouriteTrainer
import com.talsatro.perfectgym.data.DbTrainerSkill
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.Trainer
import com.talsatro.perfectgym.data.TrainersAppOutput
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType

fun trainersAppModel(
        dataRepo: DataRepo,
        eventS: Observable<AppEvent.User>,
        tokenS: Observable<Optional<String>>,
        selectedCompanyIdS: Observable<Optional<Long>>,
        selectedClubIdS: Observable<Optional<Long>>,
        selectedRemoteAccountS: Observable<Optional<RemoteAccountDetails>>,
        trainerS: (Long) -> Observable<DbLoadResult<Trainer>>,
        favouriteTrainersS: Observable<DbLoadResult<List<DbFavouriteTrainer>>>,
        trainersInClubS: (Long) -> Observable<DbLoadResult<List<Trainer>>>,
        trainersInCompanyS: (Long) -> Observable<DbLoadResult<List<Trainer>>>,
        trainersSkillsInCompanyS: (Long) -> Observable<DbLoadResult<List<DbTrainerSkill>>>,
        apiAddTrainerToFavourites: (String, Long) -> Single<EmptyResponse>,
        apiRemoveTrainerFromFavourites: (String, Long) -> Single<EmptyResponse>,
        scheduler: Scheduler
): Pair<TrainersAppOutput, Observable<AppCommand>> {
    // switchMap drops the load for an earlier choice once a new one arrives. Any result other than
    // Success maps to an empty Optional, so no stale trainer is shown. startWith gives subscribers
    // an empty value before any choice. shareStatesForever keeps a single database subscription
    // and replays the latest trainer.
    val chosenTrainerS = eventS.ofType<AppEvent.User.Trainers.ChooseTrainer>().map { it.trainerId }
            .switchMap { trainerS(it) }
            .map { (it as? DbLoadResult.Success)?.data.optional }
            .startWith(null.optional)
            .shareStatesForever()
    // The add and remove ids are passed separately with the token and both API calls. The result
    // exposes successS, failureS and isBusyS, which are used below.
    val favourites = favouriteCall(eventS.ofType<AppEvent.User.Trainers.AddToFavourites>().map { it.trainerId },
            eventS.ofType<AppEvent.User.Trainers.RemoveFromFavourites>().map { it.trainerId },
            tokenS, apiAddTrainerToFavourites, apiRemoveTrainerFromFavourites, scheduler)
    // The fetch takes the token, the company id and the membership's remote id. Only its Failure
    // values are used, in the returned command stream.
    val fetchS = dataRepo.fetchData(DataType.Trainers, tokenS, selectedCompanyIdS, selectedRemoteAccountS.remoteIdS(), favourites.successS)
            .streamS.alsoSubscribed()
    // Reduced to a set of ids so that a membership check is by id. For example, a database update
    // that reorders [3, 5] into [5, 3] gives the same set {3, 5}, and distinctUntilChanged does
    // not emit it again.
    val favouriteIdsS = favouriteTrainersS.dataOr(emptyList()).map { list -> list.map { it.trainerId }.toSet() }
            .distinctUntilChanged().shareStatesForever()
    // The company trainers and the company skills are both keyed by the selected company. Only the
    // club list follows the selected club.
    return TrainersAppOutput(chosenTrainerS,
            selectedClubIdS.switchLoad(emptyList(), trainersInClubS),
            selectedCompanyIdS.switchLoad(emptyList(), trainersInCompanyS),
            selectedCompanyIdS.switchLoad(emptyList(), trainersSkillsInCompanyS),
            favouriteIdsS,
            favourites.isBusyS) to Observable.merge(favourites.failureS, fetchS.ofType<Failure>()).notifyS()
}
