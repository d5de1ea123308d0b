/*
 * Exposes generateReferral on one PerfectGymApi instance as a single-argument function of a
 * String.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.GenerateReferralResponse
import io.reactivex.Single
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * There is only one parameter, so arity is 1 and the type is Function1, and the descriptor has
 * just the String before the return type.
 */
internal class PGAppModelGenerateReferral(receiver: Any?) : FunctionReferenceImpl(1, receiver, PerfectGymApi::class.java, "generateReferral", "generateReferral(Ljava/lang/String;)Lio/reactivex/Single;", 0), Function1<String, Single<GenerateReferralResponse>> {
    override fun invoke(p1: String) : Single<GenerateReferralResponse> = (receiver as PerfectGymApi).generateReferral(p1)
}
