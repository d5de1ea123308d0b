/*
 * Binds a PerfectGymApi to a two-argument function that asks generateStreamingLink for a
 * StreamingLink, passing a String and a Long straight through.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.StreamingLink
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The J in the descriptor stands for the long second parameter, matching the Long in Function2.
 */
internal class PGAppModelGenerateStreamingLink(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "generateStreamingLink", "generateStreamingLink(Ljava/lang/String;J)Lio/reactivex/Single;", 0), Function2<String, Long, Single<StreamingLink>> {
    override fun invoke(p1: String, p2: Long) : Single<StreamingLink> = (receiver as PerfectGymApi).generateStreamingLink(p1, p2)
}
