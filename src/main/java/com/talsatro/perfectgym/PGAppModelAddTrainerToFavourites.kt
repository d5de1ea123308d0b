/*
 * Binds a PerfectGymApi receiver into a Function2 that passes its String and Long on to
 * addTrainerToFavourites and returns the resulting Single unchanged.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.EmptyResponse
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PGAppModelAddTrainerToFavourites(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "addTrainerToFavourites", "addTrainerToFavourites(Ljava/lang/String;J)Lio/reactivex/Single;", 0), Function2<String, Long, Single<EmptyResponse>> {
    /**
     * The receiver is cast on every call, so a receiver that is not a PerfectGymApi fails only
     * when invoke runs, not at construction.
     */
    override fun invoke(p1: String, p2: Long) : Single<EmptyResponse> = (receiver as PerfectGymApi).addTrainerToFavourites(p1, p2)
}
