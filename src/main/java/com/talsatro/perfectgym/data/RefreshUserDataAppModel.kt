/*
 * Turns member refresh events of type All or Account into one refresh request each, using the
 * latest token and dropping events without one. switchMapSingle drops the result of an earlier
 * request still running when a newer event arrives, and errors become ApiResult.Failure so the
 * stream never ends on a failed call. Results are delivered on the given scheduler and shared.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.ApiResult
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.ofType

data class RefreshUserDataAppOutput(val sendRefreshUserDataResultsS: Observable<ApiResult<EmptyResponse>>)

/** A full or account refresh by the member also asks the API to bring the member's data up to date (with a token only). */
fun refreshUserDataAppModel(
        eventS: Observable<AppEvent>,
        tokenS: Observable<Optional<String>>,
        apiRefreshUserData: (String) -> Single<EmptyResponse>,
        scheduler: Scheduler
) = RefreshUserDataAppOutput(eventS.ofType<AppEvent.User.Refresh>()
        .filter { it.type == DataType.All || it.type == DataType.Account }
        .mapToLatestFrom(tokenS)
        .filterNotNull()
        .switchMapSingle { token ->
            apiRefreshUserData(token)
                    .map<ApiResult<EmptyResponse>> { ApiResult.Success(it) }
                    .onErrorReturn { ApiResult.Failure(it) }
        }
        .observeOn(scheduler)
        .shareEventsForever())
