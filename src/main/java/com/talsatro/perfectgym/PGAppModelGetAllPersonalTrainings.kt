/*
 * Wraps PerfectGymApi.getAllPersonalTrainings on a bound instance as a three-argument function
 * returning the api's Single of a PersonalTraining list.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.PersonalTraining
import io.reactivex.Single
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity is 3 here, matching the String and the two primitive longs (JJ) in the descriptor.
 */
internal class PGAppModelGetAllPersonalTrainings(
    receiver: PerfectGymApi
) : FunctionReferenceImpl(3, receiver, PerfectGymApi::class.java, "getAllPersonalTrainings", "getAllPersonalTrainings(Ljava/lang/String;JJ)Lio/reactivex/Single;", 0), (String, Long, Long) -> Single<List<PersonalTraining>> {
    override fun invoke(p0: String, p1: Long, p2: Long): Single<List<PersonalTraining>> =
        (receiver as PerfectGymApi).getAllPersonalTrainings(p0, p1, p2)
}
