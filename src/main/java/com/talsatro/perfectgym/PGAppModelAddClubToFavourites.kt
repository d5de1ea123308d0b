/*
 * Wraps a PerfectGymApi instance as a two-argument function value that forwards a String and a
 * Long to its addClubToFavourites call.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.EmptyResponse
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches Function2, and the J in the descriptor is the long second argument.
 */
internal class PGAppModelAddClubToFavourites(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "addClubToFavourites", "addClubToFavourites(Ljava/lang/String;J)Lio/reactivex/Single;", 0), Function2<String, Long, Single<EmptyResponse>> {
    override fun invoke(p1: String, p2: Long) : Single<EmptyResponse> = (receiver as PerfectGymApi).addClubToFavourites(p1, p2)
}
