/*
 * Exposes PerfectGymApi.requestAccountDelete on a bound api instance as a one-argument (String) ->
 * Single<EmptyResponse> function value.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.EmptyResponse
import io.reactivex.Single
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1: only the String argument is forwarded, as the descriptor states.
 */
internal class PGAppModelRequestAccountDelete(
    receiver: PerfectGymApi
) : FunctionReferenceImpl(1, receiver, PerfectGymApi::class.java, "requestAccountDelete", "requestAccountDelete(Ljava/lang/String;)Lio/reactivex/Single;", 0), (String) -> Single<EmptyResponse> {
    override fun invoke(p0: String): Single<EmptyResponse> =
        (receiver as PerfectGymApi).requestAccountDelete(p0)
}
