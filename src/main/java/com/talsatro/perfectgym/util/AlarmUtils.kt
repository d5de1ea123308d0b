/*
 * Tells, inside a Single, whether the app may schedule exact alarms; before Android S there is no
 * such check, so the answer is true.
 */
package com.talsatro.perfectgym.util

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import io.reactivex.Single

class AlarmUtils(private val context: Context) {
    fun isSetExactAlarmPermissionGranted(): Single<Boolean> = Single.fromCallable {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()
    }
}
