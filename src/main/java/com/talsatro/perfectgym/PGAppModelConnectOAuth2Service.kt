/*
 * Binds a PerfectGymApi instance into a three-argument function that calls connectOAuth2Service
 * and returns its Single of ConnectIntegrationResponse.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.ConnectIntegrationResponse
import io.reactivex.Single
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * This is the OAuth1 wrapper without the fourth String: arity 3 and the descriptor (String, long,
 * String) match Function3.
 */
internal class PGAppModelConnectOAuth2Service(receiver: Any?) : FunctionReferenceImpl(3, receiver, PerfectGymApi::class.java, "connectOAuth2Service", "connectOAuth2Service(Ljava/lang/String;JLjava/lang/String;)Lio/reactivex/Single;", 0), Function3<String, Long, String, Single<ConnectIntegrationResponse>> {
    override fun invoke(p1: String, p2: Long, p3: String) : Single<ConnectIntegrationResponse> = (receiver as PerfectGymApi).connectOAuth2Service(p1, p2, p3)
}
