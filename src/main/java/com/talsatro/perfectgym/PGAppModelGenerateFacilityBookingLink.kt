/*
 * Wraps PerfectGymApi.generateFacilityBookingLink as a two-argument function value bound to one
 * API object. It can then be passed wherever a (String, GenerateFacilityBookingLinkParams) ->
 * Single is expected. The name and signature strings serve the reference's reflection and
 * equality.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.FacilityBookingLink
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateFacilityBookingLinkParams
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * generateFacilityBookingLink takes GenerateFacilityBookingLinkParams. If its parameters change,
 * the arity 2, the Function2 type arguments and the descriptor must all change together.
 */
internal class PGAppModelGenerateFacilityBookingLink(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "generateFacilityBookingLink", "generateFacilityBookingLink(Ljava/lang/String;Lcom/talsatro/perfectgym/entitiesendpoint/requests/GenerateFacilityBookingLinkParams;)Lio/reactivex/Single;", 0), Function2<String, GenerateFacilityBookingLinkParams, Single<FacilityBookingLink>> {
    /**
     * Both arguments are forwarded unchanged. Any work or error comes from the Single the API
     * returns.
     */
    override fun invoke(p1: String, p2: GenerateFacilityBookingLinkParams) : Single<FacilityBookingLink> = (receiver as PerfectGymApi).generateFacilityBookingLink(p1, p2)
}
