package com.talsatro.perfectgym.clubs

import com.talsatro.perfectgym.appresult.dataOr
import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.Notify
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.callApi
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.subscribeForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.ofType

// Helpers shared by the clubs, trainers, personal training, favourites, reminder and rate-app models.

/** Runs the stream from now on, whoever subscribes later. */
fun <T> Observable<T>.alsoSubscribed(): Observable<T> = also { it.subscribeForever { } }

/** The latest data of [load] for each id; [empty] while there is no id. */
fun <T> Observable<Optional<Long>>.switchLoad(empty: T, load: (Long) -> Observable<out DbLoadResult<T>>): Observable<T> =
        distinctUntilChanged().switchMap { id -> id.value?.let { load(it).dataOr(empty) } ?: Observable.just(empty) }.shareStatesForever()

fun Observable<Optional<RemoteAccountDetails>>.remoteIdS(): Observable<Optional<Long>> = map { it.value?.remoteId.optional }

private fun Observable<*>.countS() = scan(0) { n, _ -> n + 1 }

/** True while fewer results than requests have come; false at first. Counting keeps it right whichever comes first. */
fun busyS(requestS: Observable<*>, resultS: Observable<*>): Observable<Boolean> =
        Observables.combineLatest(requestS.countS(), resultS.countS()) { requests, results -> requests > results }
                .distinctUntilChanged().shareStatesForever().alsoSubscribed()

class ApiCall<T>(val resultS: Observable<ApiResult<T>>, val isBusyS: Observable<Boolean>) {
    val successS: Observable<Unit> get() = resultS.ofType<ApiResult.Success<*>>().map { }
    val failureS: Observable<Failure> get() = resultS.ofType()
}

/** Each request, in order, through [call] with the latest token (the not-logged failure without one); results on [scheduler]. */
fun <E, T> Observable<E>.callWithToken(tokenS: Observable<Optional<String>>, scheduler: Scheduler?, call: (String, E) -> Single<T>): ApiCall<T> {
    val requestS = shareEventsForever()
    val resultS = requestS.callApi(tokenS, scheduler, call).alsoSubscribed()
    return ApiCall(resultS, busyS(requestS, resultS))
}

/** Adds ids to or removes them from the member's favourites through the API. */
fun favouriteCall(addS: Observable<Long>, removeS: Observable<Long>, tokenS: Observable<Optional<String>>,
                  apiAdd: (String, Long) -> Single<EmptyResponse>, apiRemove: (String, Long) -> Single<EmptyResponse>,
                  scheduler: Scheduler? = null): ApiCall<EmptyResponse> =
        Observable.merge(addS.map { apiAdd to it }, removeS.map { apiRemove to it })
                .callWithToken(tokenS, scheduler) { token, (call, id) -> call(token, id) }

fun Observable<out Failure>.notifyS(): Observable<AppCommand> = mapToNotifyAppCommandS().filterNotNull()

/** Writes each value; a failed write is told to the member. */
fun <T> Observable<T>.saveEach(save: (T) -> Completable): Observable<AppCommand> =
        concatMap { save(it).toObservable<AppCommand>().onErrorReturn { Notify(DI.translate(R.string.android_error_unknown)) } }
                .shareEventsForever().alsoSubscribed()
