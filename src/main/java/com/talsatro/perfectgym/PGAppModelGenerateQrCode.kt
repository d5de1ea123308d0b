/*
 * Wraps generateQrCode on a bound PerfectGymApi as a Function2 that takes a String and a Long and
 * returns a Single of GenerateQrCodeResponse.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.data.GenerateQrCodeResponse
import io.reactivex.Single
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PGAppModelGenerateQrCode(receiver: Any?) : FunctionReferenceImpl(2, receiver, PerfectGymApi::class.java, "generateQrCode", "generateQrCode(Ljava/lang/String;J)Lio/reactivex/Single;", 0), Function2<String, Long, Single<GenerateQrCodeResponse>> {
    /**
     * Because receiver is typed Any?, the cast to PerfectGymApi is checked here on each call.
     */
    override fun invoke(p1: String, p2: Long) : Single<GenerateQrCodeResponse> = (receiver as PerfectGymApi).generateQrCode(p1, p2)
}
