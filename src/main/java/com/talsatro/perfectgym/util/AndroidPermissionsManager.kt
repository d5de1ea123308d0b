/*
 * Requests Android runtime permissions through RxPermissions on the current activity and publishes
 * each per-permission result, mapped by change, on the shared changeS relay. Callers invoke it
 * with a permission list and subscribe to changeS.
 */
package com.talsatro.perfectgym.util

import androidx.fragment.app.FragmentActivity
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.tbruyelle.rxpermissions2.RxPermissions

object AndroidPermissionsManager : (List<Permission>) -> Unit, PermissionsPublisher {

    override val changeS: Relay<PermissionChange> = PublishRelay.create()

    override fun invoke(requestedPermissions: List<Permission>) {
        log("ptsz APM invoke $requestedPermissions on ${Thread.currentThread().name}")
        // With no current activity, nothing is requested or emitted; the activity must be a
        // FragmentActivity.
        currentActivity?.let { activity ->
            RxPermissions(activity as FragmentActivity)
                    .requestEach(*requestedPermissions.map { it.key }.toTypedArray())
                    .map { it.change }
                    .subscribeForever(changeS)
        }
    }

}
