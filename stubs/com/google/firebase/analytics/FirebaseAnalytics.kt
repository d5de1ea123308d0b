// Stand-in for Firebase Analytics (not served by any registry here): it only writes each event to the app's log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) = Log.i("FirebaseAnalytics", "$name ${params?.keySet()?.associateWith { params.get(it) }}")

    fun setUserProperty(name: String, value: String?) = Log.i("FirebaseAnalytics", "user property $name=$value")

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context) = instance
    }
}
