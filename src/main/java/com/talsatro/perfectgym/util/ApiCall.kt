package com.talsatro.perfectgym.util

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.appresult.ApiResult
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single

/**
 * For each request in turn, [call] with the latest token, as an ApiResult (on [scheduler] when given); with no
 * token, the not-logged failure.
 */
fun <T, R> Observable<T>.callApi(tokenS: Observable<Optional<String>>, scheduler: Scheduler?, call: (String, T) -> Single<R>): Observable<ApiResult<R>> =
        pairWithLatestFrom(tokenS).concatMapSingle { (request, token) ->
            token.value?.let { call(it, request).map<ApiResult<R>> { r -> ApiResult.Success(r) }.onErrorReturn { e -> ApiResult.Failure(e) } }
                    ?: Single.just(ApiResult.Failure(DI.translate(R.string.android_error_not_logged)))
        }.let { if (scheduler == null) it else it.observeOn(scheduler) }.shareEventsForever()
