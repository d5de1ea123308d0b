/*
 * Turns PerfectGymApi.addClassesTypeToFavourites, bound to one api instance, into a (String, Long)
 * -> Single<EmptyResponse> function value that callers can invoke without holding the api.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.EmptyResponse
import io.reactivex.Single
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PGAppModelAddClassesTypeToFavourites(
    receiver: PerfectGymApi
) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "addClassesTypeToFavourites", "addClassesTypeToFavourites(Ljava/lang/String;J)Lio/reactivex/Single;", 0), (String, Long) -> Single<EmptyResponse> {
    /**
     * The inherited receiver field is typed Any, so it is cast back to the PerfectGymApi given to
     * the constructor before the call.
     */
    override fun invoke(p0: String, p1: Long): Single<EmptyResponse> =
        (receiver as PerfectGymApi).addClassesTypeToFavourites(p0, p1)
}
