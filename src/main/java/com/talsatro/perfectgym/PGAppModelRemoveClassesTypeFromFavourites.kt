/*
 * Wraps PerfectGymApi.removeClassesTypeFromFavourites, bound to one api, as a (String, Long) ->
 * Single<EmptyResponse> function, the same shape as the add-to-favourites wrapper.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.EmptyResponse
import io.reactivex.Single
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PGAppModelRemoveClassesTypeFromFavourites(
    receiver: PerfectGymApi
) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "removeClassesTypeFromFavourites", "removeClassesTypeFromFavourites(Ljava/lang/String;J)Lio/reactivex/Single;", 0), (String, Long) -> Single<EmptyResponse> {
    /**
     * The receiver is stored as Any, so it is cast back to PerfectGymApi before the two arguments
     * are forwarded.
     */
    override fun invoke(p0: String, p1: Long): Single<EmptyResponse> =
        (receiver as PerfectGymApi).removeClassesTypeFromFavourites(p0, p1)
}
