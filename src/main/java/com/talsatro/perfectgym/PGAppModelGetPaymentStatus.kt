/*
 * Wraps getPaymentStatus on a bound PerfectGymApi as a Function2 of two Strings that returns a
 * Single of PaymentStatus.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.PaymentStatus
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Unlike most of these wrappers, both parameters are Strings, which the descriptor shows as two
 * Ljava/lang/String entries with no J.
 */
internal class PGAppModelGetPaymentStatus(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "getPaymentStatus", "getPaymentStatus(Ljava/lang/String;Ljava/lang/String;)Lio/reactivex/Single;", 0), Function2<String, String, Single<PaymentStatus>> {
    override fun invoke(p1: String, p2: String) : Single<PaymentStatus> = (receiver as PerfectGymApi).getPaymentStatus(p1, p2)
}
