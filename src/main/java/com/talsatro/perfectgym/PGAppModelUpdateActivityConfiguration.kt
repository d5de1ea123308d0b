/*
 * Exposes updateActivityConfiguration on one PerfectGymApi instance as a three-argument function
 * of String, Long and Boolean that returns a Single of EmptyResponse.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.EmptyResponse
import io.reactivex.Single
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The trailing Z in the descriptor is the boolean third parameter, which gives arity 3 to match
 * Function3.
 */
internal class PGAppModelUpdateActivityConfiguration(receiver: Any?) : FunctionReferenceImpl(3, receiver, PerfectGymApi::class.java, "updateActivityConfiguration", "updateActivityConfiguration(Ljava/lang/String;JZ)Lio/reactivex/Single;", 0), Function3<String, Long, Boolean, Single<EmptyResponse>> {
    override fun invoke(p1: String, p2: Long, p3: Boolean) : Single<EmptyResponse> = (receiver as PerfectGymApi).updateActivityConfiguration(p1, p2, p3)
}
