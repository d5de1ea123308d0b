/*
 * Wraps PerfectGymApi.discoverRemoteAccount as a bound Function2 that takes a String and an
 * ApiDiscoverRemoteAccountsParams and returns the Single of EmptyResponse it produces.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.entitiesendpoint.requests.ApiDiscoverRemoteAccountsParams
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The params type comes from the entitiesendpoint.requests package, and the descriptor names that
 * full path, so moving the class means updating this string as well as the import.
 */
internal class PGAppModelDiscoverRemoteAccount(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "discoverRemoteAccount", "discoverRemoteAccount(Ljava/lang/String;Lcom/talsatro/perfectgym/entitiesendpoint/requests/ApiDiscoverRemoteAccountsParams;)Lio/reactivex/Single;", 0), Function2<String, ApiDiscoverRemoteAccountsParams, Single<EmptyResponse>> {
    override fun invoke(p1: String, p2: ApiDiscoverRemoteAccountsParams) : Single<EmptyResponse> = (receiver as PerfectGymApi).discoverRemoteAccount(p1, p2)
}
