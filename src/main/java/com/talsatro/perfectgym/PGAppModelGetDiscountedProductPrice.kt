/*
 * Exposes PerfectGymApi.getDiscountedProductPrice, bound to one api, as a (String,
 * DiscountedProductPriceParams) -> Single<List<DiscountedProductPrice>> function value.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.DiscountedProductPrice
import com.talsatro.perfectgym.entitiesendpoint.requests.DiscountedProductPriceParams
import io.reactivex.Single
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PGAppModelGetDiscountedProductPrice(
    receiver: PerfectGymApi
) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "getDiscountedProductPrice", "getDiscountedProductPrice(Ljava/lang/String;Lcom/talsatro/perfectgym/entitiesendpoint/requests/DiscountedProductPriceParams;)Lio/reactivex/Single;", 0), (String, DiscountedProductPriceParams) -> Single<List<DiscountedProductPrice>> {
    /**
     * invoke handles nothing itself, so values and errors from the api's Single reach the
     * subscriber exactly as the api produces them.
     */
    override fun invoke(p0: String, p1: DiscountedProductPriceParams): Single<List<DiscountedProductPrice>> =
        (receiver as PerfectGymApi).getDiscountedProductPrice(p0, p1)
}
