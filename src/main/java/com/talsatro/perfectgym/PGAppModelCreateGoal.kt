/*
 * Turns PerfectGymApi.createGoal into a bound two-argument function taking a String and a
 * CreateGoalParam.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.CreateGoalParam
import com.talsatro.perfectgym.data.CreateGoalResponse
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Unlike the wrappers that take a Long, here the second descriptor entry is the full
 * CreateGoalParam class name, which has to match the package it is imported from.
 */
internal class PGAppModelCreateGoal(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "createGoal", "createGoal(Ljava/lang/String;Lcom/talsatro/perfectgym/data/CreateGoalParam;)Lio/reactivex/Single;", 0), Function2<String, CreateGoalParam, Single<CreateGoalResponse>> {
    override fun invoke(p1: String, p2: CreateGoalParam) : Single<CreateGoalResponse> = (receiver as PerfectGymApi).createGoal(p1, p2)
}
