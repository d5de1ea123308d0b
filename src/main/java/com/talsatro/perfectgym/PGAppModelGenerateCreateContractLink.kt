/*
 * Exposes PerfectGymApi.generateCreateContractLink on a fixed api instance as a two-argument
 * function value; invoke passes the String and the params object through unchanged and returns the
 * api's Single.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.CreateContractLink
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateCreateContractLinkParams
import io.reactivex.Single
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity 2, method name and descriptor given to FunctionReferenceImpl must match the wrapped
 * method, because they are what describes this reference to Kotlin reflection.
 */
internal class PGAppModelGenerateCreateContractLink(
    receiver: PerfectGymApi
) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "generateCreateContractLink", "generateCreateContractLink(Ljava/lang/String;Lcom/talsatro/perfectgym/entitiesendpoint/requests/GenerateCreateContractLinkParams;)Lio/reactivex/Single;", 0), (String, GenerateCreateContractLinkParams) -> Single<CreateContractLink> {
    override fun invoke(p0: String, p1: GenerateCreateContractLinkParams): Single<CreateContractLink> =
        (receiver as PerfectGymApi).generateCreateContractLink(p0, p1)
}
