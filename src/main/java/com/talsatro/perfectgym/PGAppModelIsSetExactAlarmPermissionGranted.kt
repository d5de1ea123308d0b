/*
 * Turns AlarmUtils.isSetExactAlarmPermissionGranted on a given AlarmUtils into a no-argument () ->
 * Single<Boolean> function, so the check can be passed around and run later.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.talsatro.perfectgym

import com.talsatro.perfectgym.util.AlarmUtils
import io.reactivex.Single
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches the empty parameter list in the descriptor.
 */
internal class PGAppModelIsSetExactAlarmPermissionGranted(
    receiver: AlarmUtils
) : FunctionReferenceImpl(0, receiver, AlarmUtils::class.java, "isSetExactAlarmPermissionGranted", "isSetExactAlarmPermissionGranted()Lio/reactivex/Single;", 0), () -> Single<Boolean> {
    override fun invoke(): Single<Boolean> =
        (receiver as AlarmUtils).isSetExactAlarmPermissionGranted()
}
