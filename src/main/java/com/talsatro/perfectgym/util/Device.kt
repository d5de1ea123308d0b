/*
 * Types for device features that other code can use without Android classes. These are the
 * permissions the app asks for, keyed by their Android names, the answer for each one, photo
 * sources and picked photo files, and interfaces that publish them as streams.
 */
package com.talsatro.perfectgym.util

import android.Manifest
import io.reactivex.Observable
import java.io.File

enum class Permission(val key: String) {
    LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
    CAMERA(Manifest.permission.CAMERA),
    STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
    NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS)
}

/** The answer for one Android permission [key]. */
data class PermissionChange(val key: String, val granted: Boolean, val shouldShowRationale: Boolean)

interface PermissionsPublisher {
    val changeS: Observable<PermissionChange>
}

enum class PhotoSource { CAMERA, GALLERY }

data class Photo(val file: File)

interface PhotosPublisher {
    val pickedPhotoS: Observable<Photo>
}
