/*
 * Wraps PerfectGymApi.generateFamilyBookingLink, bound to a given api, as a (String,
 * GenerateFamilyBookingLinkParams) -> Single<FamilyBookingLink> function that hands back the api's
 * Single as it is.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.FamilyBookingLink
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateFamilyBookingLinkParams
import io.reactivex.Single
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor lists a String and then GenerateFamilyBookingLinkParams, in the same order as
 * invoke's parameters, so changing one side without the other would describe a different method.
 */
internal class PGAppModelGenerateFamilyBookingLink(
    receiver: PerfectGymApi
) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "generateFamilyBookingLink", "generateFamilyBookingLink(Ljava/lang/String;Lcom/talsatro/perfectgym/entitiesendpoint/requests/GenerateFamilyBookingLinkParams;)Lio/reactivex/Single;", 0), (String, GenerateFamilyBookingLinkParams) -> Single<FamilyBookingLink> {
    override fun invoke(p0: String, p1: GenerateFamilyBookingLinkParams): Single<FamilyBookingLink> =
        (receiver as PerfectGymApi).generateFamilyBookingLink(p0, p1)
}
