/*
 * Presents generateContractFreezeLink on one PerfectGymApi instance as a three-argument function
 * of String, Long, String that returns a Single of ContractFreezeLink.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.ContractFreezeLink
import io.reactivex.Single
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PGAppModelGenerateContractFreezeLink(receiver: Any?) : FunctionReferenceImpl(3, receiver, PerfectGymApi::class.java, "generateContractFreezeLink", "generateContractFreezeLink(Ljava/lang/String;JLjava/lang/String;)Lio/reactivex/Single;", 0), Function3<String, Long, String, Single<ContractFreezeLink>> {
    /**
     * Arguments keep their positions: p3, the second String, goes third, after the Long.
     */
    override fun invoke(p1: String, p2: Long, p3: String) : Single<ContractFreezeLink> = (receiver as PerfectGymApi).generateContractFreezeLink(p1, p2, p3)
}
