/*
 * Turns PerfectGymApi.generatePaymentLink into a bound Function2 whose second argument is a
 * GeneratePaymentLinkParams object rather than a Long.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.GeneratePaymentLinkResponse
import com.talsatro.perfectgym.entitiesendpoint.requests.GeneratePaymentLinkParams
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor spells out the params class with its entitiesendpoint.requests path, so the
 * string must follow the class if it moves, or the reference metadata stops naming the real
 * method.
 */
internal class PGAppModelGeneratePaymentLink(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "generatePaymentLink", "generatePaymentLink(Ljava/lang/String;Lcom/talsatro/perfectgym/entitiesendpoint/requests/GeneratePaymentLinkParams;)Lio/reactivex/Single;", 0), Function2<String, GeneratePaymentLinkParams, Single<GeneratePaymentLinkResponse>> {
    override fun invoke(p1: String, p2: GeneratePaymentLinkParams) : Single<GeneratePaymentLinkResponse> = (receiver as PerfectGymApi).generatePaymentLink(p1, p2)
}
