package com.talsatro.perfectgym.profile

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.DbLoadResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single

// Helpers shared by the profile, check-in and notifications models.

/** For each request, [call] with the latest token, as an ApiResult on [scheduler]; with no token, the not-logged failure. */
fun <T, R> Observable<T>.callApi(tokenS: Observable<Optional<String>>, scheduler: Scheduler, call: (String, T) -> Single<R>): Observable<ApiResult<R>> =
        pairWithLatestFrom(tokenS).flatMapSingle { (request, token) ->
            token.value?.let { call(it, request).map<ApiResult<R>> { r -> ApiResult.Success(r) }.onErrorReturn { e -> ApiResult.Failure(e) } }
                    ?: Single.just(ApiResult.Failure(DI.translate(R.string.android_error_not_logged)))
        }.observeOn(scheduler).shareEventsForever()

/** Writes each value; emits the failed writes. */
fun <T> Observable<T>.writeDb(write: (T) -> Completable): Observable<Failure> =
        flatMap { write(it).toObservable<Failure>().onErrorReturn { e -> DbLoadResult.Failure(e) } }

/** True from each start until the next end; false at first. */
fun busyS(startS: Observable<*>, endS: Observable<*>): Observable<Boolean> =
        Observable.merge(startS.map { true }, endS.map { false }).startWith(false).distinctUntilChanged().shareStatesForever()

/** For fetches of data that belong to the member, not to a company or remote account. */
val noIdS: Observable<Optional<Long>> = Observable.just(Optional(null))
