/*
 * Forwards a String and a Long to dismissClassRating on the bound PerfectGymApi, presenting that
 * call as a Function2 value.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.EmptyResponse
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PGAppModelDismissClassRating(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "dismissClassRating", "dismissClassRating(Ljava/lang/String;J)Lio/reactivex/Single;", 0), Function2<String, Long, Single<EmptyResponse>> {
    /**
     * invoke adds no validation, so the arguments reach the API method exactly as given.
     */
    override fun invoke(p1: String, p2: Long) : Single<EmptyResponse> = (receiver as PerfectGymApi).dismissClassRating(p1, p2)
}
