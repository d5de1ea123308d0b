/*
 * Shows the member's goal and the tracking services with their configurations. Goals are created
 * or ended through the API. Every successful create or end triggers a repository fetch of the goal
 * data. One busy flag covers both kinds of change, and failures from the stored data, the calls
 * and the fetch become notification commands.
 */
package com.talsatro.perfectgym.profile.goal

import com.talsatro.perfectgym.appresult.loadedOrNull
import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.appresult.CallSuccess
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.CreateGoalParam
import com.talsatro.perfectgym.data.CreateGoalResponse
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.EndGoalResponse
import com.talsatro.perfectgym.data.GoalAppOutput
import com.talsatro.perfectgym.data.GoalWithProgresses
import com.talsatro.perfectgym.data.TrackingServiceWithConfigurations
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

fun goalAppModel(
        dataRepo: DataRepo,
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        goalS: Observable<DbLoadResult<GoalWithProgresses>>,
        trackingServicesWithConfigurationsS: Observable<DbLoadResult<List<TrackingServiceWithConfigurations>>>,
        apiCreateGoal: (String, CreateGoalParam) -> Single<CreateGoalResponse>,
        apiEndGoal: (String, Long) -> Single<EndGoalResponse>,
        scheduler: Scheduler
): Pair<GoalAppOutput, Observable<AppCommand>> {
    // Shared because each is read twice, for failures and for the output.
    val goalResultS = goalS.shareStatesForever()
    val servicesResultS = trackingServicesWithConfigurationsS.shareStatesForever()
    // The create and end requests are each shared, because each feeds its API call and the busy
    // flag.
    val createS = eventS.ofType<AppEvent.User.Goal.Create>().map { it.param }.shareEventsForever()
    val endS = eventS.ofType<AppEvent.User.Goal.End>().map { it.goalId }.shareEventsForever()
    // Both call results go into one stream, so a success from either one triggers the same fetch.
    val resultS = Observable.merge(createS.callApi(tokenS, scheduler, apiCreateGoal), endS.callApi(tokenS, scheduler, apiEndGoal))
            .shareEventsForever()
    // Only successes trigger the fetch. Failures go to notifications.
    val fetchS = dataRepo.fetchData(DataType.Goal, tokenS, noIdS, noIdS, resultS.ofType<CallSuccess>().map { }).streamS

    val failureS = Observable.merge(
            goalResultS.ofType<Failure>(),
            servicesResultS.ofType<Failure>(),
            resultS.ofType<Failure>(),
            fetchS.ofType<Failure>())

    // The busy flag is shared, so the first failure or fetch result after either request ends it.
    return GoalAppOutput(
            goalResultS.loadedOrNull().shareStatesForever(),
            servicesResultS.dataOr(emptyList()).shareStatesForever(),
            // A change is over when it fails or when the refetched goal is in.
            busyS(Observable.merge(createS, endS), Observable.merge(resultS.ofType<Failure>(), fetchS))
    ) to failureS.mapToNotifyAppCommandS().filterNotNull()
}
