/*
 * Adapts PerfectGymApi.rateClass into a Function2 value bound to one API object, so a caller can
 * hold the rating call as a plain function.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.entitiesendpoint.requests.RateClassParams
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference equality compares this descriptor, so it must name RateClassParams by its exact
 * entitiesendpoint.requests package path.
 */
internal class PGAppModelRateClass(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "rateClass", "rateClass(Ljava/lang/String;Lcom/talsatro/perfectgym/entitiesendpoint/requests/RateClassParams;)Lio/reactivex/Single;", 0), Function2<String, RateClassParams, Single<EmptyResponse>> {
    /**
     * The cast runs on each call, not when the reference is built. The arguments pass straight
     * through.
     */
    override fun invoke(p1: String, p2: RateClassParams) : Single<EmptyResponse> = (receiver as PerfectGymApi).rateClass(p1, p2)
}
