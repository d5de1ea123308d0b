package com.talsatro.perfectgym.util

import com.talsatro.perfectgym.data.GenerateQrCodeResponse
import io.reactivex.Single
import org.threeten.bp.Instant
import java.util.zip.CRC32

/** Check-in codes made on the device when the network is down: "PGE:member:epochSecond:crc32", valid 5 minutes. */
class QrCodeUtils {
    fun generateEmergencyQrCode(memberId: Long, at: Instant): Single<GenerateQrCodeResponse> = Single.fromCallable {
        val body = "PGE:$memberId:${at.epochSecond}"
        val crc = CRC32().apply { update(body.toByteArray()) }.value
        GenerateQrCodeResponse("$body:${crc.toString(16)}", at.plusSeconds(300))
    }
}
