// Stand-in for the RxPermissions library (not served by any registry here): it answers each permission from
// Android's own permission check, without showing a request dialog.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable

data class Permission(val name: String, val granted: Boolean, val shouldShowRequestPermissionRationale: Boolean)

class RxPermissions(private val activity: FragmentActivity) {
    fun requestEach(vararg permissions: String): Observable<Permission> = Observable.fromArray(*permissions).map { name ->
        Permission(name, activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED,
                activity.shouldShowRequestPermissionRationale(name))
    }
}
