/*
 * Exposes PerfectGymApi.connectOAuth1Service as a four-argument function bound to one API
 * instance, forwarding String, Long, String, String in the same order.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.ConnectIntegrationResponse
import io.reactivex.Single
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor lists the parameters as String, long, String, String. If the API method's
 * parameters change, it and arity 4 must change together with the Function4 type and invoke.
 */
internal class PGAppModelConnectOAuth1Service(receiver: Any?) : FunctionReferenceImpl(4, receiver, PerfectGymApi::class.java, "connectOAuth1Service", "connectOAuth1Service(Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;)Lio/reactivex/Single;", 0), Function4<String, Long, String, String, Single<ConnectIntegrationResponse>> {
    override fun invoke(p1: String, p2: Long, p3: String, p4: String) : Single<ConnectIntegrationResponse> = (receiver as PerfectGymApi).connectOAuth1Service(p1, p2, p3, p4)
}
