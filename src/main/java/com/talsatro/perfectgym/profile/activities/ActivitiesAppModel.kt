/*
 * Builds the activities screen: the type filter, the activities for that filter, the chosen
 * activity and two busy flags, plus commands that save the filter and report failures. A Delete
 * event calls the API with the token. A successful deletion triggers a repository fetch of
 * activities, and so does each login. The deletion flag ends when the deletion fails or when that
 * fetch emits. The fetch flag ends when the fetch emits.
 */
package com.talsatro.perfectgym.profile.activities

import com.talsatro.perfectgym.appresult.loadedOrNull
import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.CallSuccess
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.ActivitiesAppOutput
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.SaveSelectedActivityTypes
import com.talsatro.perfectgym.data.TimelineActivityWithStats
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.profile.busyS
import com.talsatro.perfectgym.util.callApi
import com.talsatro.perfectgym.profile.noIdS
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType

fun activitiesAppModel(
        dataRepo: DataRepo,
        eventS: Observable<AppEvent>,
        apiDeleteActivity: (String, Long) -> Single<EmptyResponse>,
        timelineActivitiesWithStatsS: (List<String>) -> Observable<DbLoadResult<List<TimelineActivityWithStats>>>,
        timelineActivityWithStatsS: (Long) -> Observable<DbLoadResult<TimelineActivityWithStats>>,
        logoutS: Observable<Unit>,
        oldSelectedActivityTypes: List<String>?,
        tokenS: Observable<Optional<String>>,
        scheduler: Scheduler
): Pair<ActivitiesAppOutput, Observable<AppCommand>> {
    // An empty selection shows activities of every type; logging out clears the selection.
    val selectedTypesS = Observable.merge(
            eventS.ofType<AppEvent.User.Activities.SelectTypes>().map { it.types },
            logoutS.map { emptyList<String>() })
            .startWith(oldSelectedActivityTypes.orEmpty())
            .distinctUntilChanged()
            .shareStatesForever()
    // switchMap drops the query for the previous filter, so only the latest selection's activities
    // are emitted.
    val activitiesResultS = selectedTypesS.switchMap { timelineActivitiesWithStatsS(it) }.shareStatesForever()
    // Choosing another activity replaces the query for the previous one in the same way.
    val activityResultS = eventS.ofType<AppEvent.User.Activities.ChooseActivity>()
            .switchMap { timelineActivityWithStatsS(it.id) }
            .shareStatesForever()

    // deleteS is read twice, by the API call and by the deletion busy flag.
    val deleteS = eventS.ofType<AppEvent.User.Activities.Delete>().map { it.id }.shareEventsForever()
    val deleteResultS = deleteS.callApi(tokenS, scheduler, apiDeleteActivity)

    // Fetched at start and at each login, and after each deletion.
    val fetchTriggerS = Observable.merge(
            tokenS.distinctUntilChanged().filter { it.isNotNull() }.map { },
            deleteResultS.ofType<CallSuccess>().map { })
            .shareEventsForever()
    // Activities belong to the member, so no company or remote id is passed to the fetch.
    val fetchS = dataRepo.fetchData(DataType.Activities, tokenS, noIdS, noIdS, fetchTriggerS).streamS

    // Failures from all four sources are merged. Each becomes a command only when
    // mapToNotifyAppCommandS gives a non-null one.
    val failureS = Observable.merge(
            activitiesResultS.ofType<Failure>(),
            activityResultS.ofType<Failure>(),
            deleteResultS.ofType<Failure>(),
            fetchS.ofType<Failure>())

    // skip(1) leaves out the starting selection, which came from oldSelectedActivityTypes. So only
    // changes the member makes are saved. The chosen activity starts as empty, so the screen has a
    // value before any choice.
    return ActivitiesAppOutput(
            selectedTypesS,
            activitiesResultS.dataOr(emptyList()).shareStatesForever(),
            activityResultS.loadedOrNull().startWith(Optional(null)).shareStatesForever(),
            // A deletion is over when it fails or when the refetched activities are in.
            busyS(deleteS, Observable.merge(deleteResultS.ofType<Failure>(), fetchS)),
            busyS(fetchTriggerS, fetchS)
    ) to Observable.merge(
            selectedTypesS.skip(1).map { SaveSelectedActivityTypes(it) },
            failureS.mapToNotifyAppCommandS().filterNotNull())
}
