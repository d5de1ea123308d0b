/*
 * Turns each load request into an API call for the online join URL and splits the results into a
 * stream of URLs and a stream of failures. Both output streams read one shared result stream, so
 * they see the same calls.
 */
package com.talsatro.perfectgym.onlinejoin

import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.subscribeForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType

data class OnlineJoinAppModelOutput(val urlS: Observable<String>, val failureS: Observable<Failure>)

/** The online join page's URL, loaded from the API on each request; the latest result is kept for the screen. */
fun onlineJoinAppModel(
        loadS: Observable<AppEvent.System.LoadOnlineJoinUrl>,
        apiOnlineJoinUrl: () -> Single<String>,
        scheduler: Scheduler
): OnlineJoinAppModelOutput {
    /**
     * switchMapSingle drops a call still pending when a new request comes, so only the latest
     * request's answer comes through; onErrorReturn keeps a failed call from ending the stream.
     */
    val resultS = loadS.switchMapSingle { apiOnlineJoinUrl().map<ApiResult<String>> { ApiResult.Success(it) }.onErrorReturn { ApiResult.Failure(it) } }
            .observeOn(scheduler)
            .shareStatesForever()
    resultS.subscribeForever { }
    /**
     * The bare ofType() infers Failure from the failureS type of OnlineJoinAppModelOutput.
     */
    return OnlineJoinAppModelOutput(resultS.ofType<ApiResult.Success<String>>().map { it.data }, resultS.ofType())
}
