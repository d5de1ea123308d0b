/*
 * Binds QrCodeUtils.generateEmergencyQrCode to one QrCodeUtils instance and exposes it as a (Long,
 * Instant) -> Single<GenerateQrCodeResponse> function whose invoke forwards both arguments as they
 * are.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.data.GenerateQrCodeResponse
import com.talsatro.perfectgym.util.QrCodeUtils
import io.reactivex.Single
import kotlin.jvm.internal.FunctionReferenceImpl
import org.threeten.bp.Instant

internal class PGAppModelGenerateEmergencyQrCode(
    receiver: QrCodeUtils
) : FunctionReferenceImpl(2, receiver, QrCodeUtils::class.java, "generateEmergencyQrCode", "generateEmergencyQrCode(JLorg/threeten/bp/Instant;)Lio/reactivex/Single;", 0), (Long, Instant) -> Single<GenerateQrCodeResponse> {
    /**
     * In the descriptor, J is the primitive long, which matches the non-null Long p0.
     */
    override fun invoke(p0: Long, p1: Instant): Single<GenerateQrCodeResponse> =
        (receiver as QrCodeUtils).generateEmergencyQrCode(p0, p1)
}
