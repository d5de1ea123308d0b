/*
 * Binds a PerfectGymApi into a two-argument function that calls endGoal with a String and a Long
 * and returns its Single of EndGoalResponse.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.EndGoalResponse
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 and the (String, long) descriptor must stay in step with Function2.
 */
internal class PGAppModelEndGoal(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "endGoal", "endGoal(Ljava/lang/String;J)Lio/reactivex/Single;", 0), Function2<String, Long, Single<EndGoalResponse>> {
    override fun invoke(p1: String, p2: Long) : Single<EndGoalResponse> = (receiver as PerfectGymApi).endGoal(p1, p2)
}
