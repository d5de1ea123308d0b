/*
 * Provides a function value bound to one PerfectGymApi that forwards a String and a Long to
 * disconnectTrackingService, yielding a Single of EmptyResponse.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.EmptyResponse
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PGAppModelDisconnectTrackingService(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "disconnectTrackingService", "disconnectTrackingService(Ljava/lang/String;J)Lio/reactivex/Single;", 0), Function2<String, Long, Single<EmptyResponse>> {
    /**
     * Nothing is subscribed here; the returned Single is handed back as is for the caller to run.
     */
    override fun invoke(p1: String, p2: Long) : Single<EmptyResponse> = (receiver as PerfectGymApi).disconnectTrackingService(p1, p2)
}
