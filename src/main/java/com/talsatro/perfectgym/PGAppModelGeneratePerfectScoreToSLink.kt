/*
 * Wraps PerfectGymApi.generatePerfectScoreToSLink on a bound instance as a two-argument function
 * returning a Single<PerfectScoreToSLink>.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.PerfectScoreToSLink
import io.reactivex.Single
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PGAppModelGeneratePerfectScoreToSLink(
    receiver: PerfectGymApi
) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "generatePerfectScoreToSLink", "generatePerfectScoreToSLink(Ljava/lang/String;Ljava/lang/Long;)Lio/reactivex/Single;", 0), (String, Long?) -> Single<PerfectScoreToSLink> {
    /**
     * p1 is nullable: the descriptor uses boxed java/lang/Long rather than J, so a null passed
     * here reaches the api call as null.
     */
    override fun invoke(p0: String, p1: Long?): Single<PerfectScoreToSLink> =
        (receiver as PerfectGymApi).generatePerfectScoreToSLink(p0, p1)
}
