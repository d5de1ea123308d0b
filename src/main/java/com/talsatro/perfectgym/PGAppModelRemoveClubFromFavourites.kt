@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.EmptyResponse
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * This has the same String, long shape as PGAppModelAddClubToFavourites. Only the method name in the
 * reference and the invoked method differ.
 */
internal class PGAppModelRemoveClubFromFavourites(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "removeClubFromFavourites", "removeClubFromFavourites(Ljava/lang/String;J)Lio/reactivex/Single;", 0), Function2<String, Long, Single<EmptyResponse>> {
    override fun invoke(p1: String, p2: Long) : Single<EmptyResponse> = (receiver as PerfectGymApi).removeClubFromFavourites(p1, p2)
}
