/*
 * Checks runtime permissions for an activity. The requested permissions are split into granted,
 * refused-before and not-yet-asked groups, and each non-empty group is reported to the listener.
 * Everything not granted then goes into one system request. All callbacks run before the user
 * answers, so the answer reaches only the activity's result callback, never the listener.
 */
package com.fenremex.msecurity.util

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {

    interface OnPermissionListener {
        /** The given permissions are already granted. */
        fun onPermissionGranted(permissions: Array<String>)

        /** The given permissions were refused before; they are being requested again. */
        fun onShouldShowRequestPermissionRationale(permissions: Array<String>)

        /** The given permissions are not granted (first request, or refused for good); they are being requested. */
        fun onPermissionDenied(permissions: Array<String>)
    }

    /**
     * Sorts [permissions] into granted, refused before (rationale) and not granted, tells
     * [listener] about each non-empty group, then asks the system for every permission not yet
     * granted. The answer arrives in the activity's onRequestPermissionsResult with request code
     * [Constants.PERMISSION_CODE_READ_EXTERNAL_STORAGE]. Below API 23 all count as granted.
     */
    @JvmStatic
    fun checkPermissions(activity: Activity, listener: OnPermissionListener?, vararg permissions: String) {
        // Before API 23 permissions are granted at install, so every one is reported granted and
        // nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener?.onPermissionGranted(arrayOf(*permissions))
            return
        }
        val granted = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
        val notGranted = permissions.filter { it !in granted }
        // Rationale is true only for a permission refused before without "don't ask again". A
        // first request or a permanent refusal gives false and so lands in the denied group.
        val rationale = notGranted.filter { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        val denied = notGranted.filter { it !in rationale }

        if (granted.isNotEmpty()) listener?.onPermissionGranted(granted.toTypedArray())
        if (rationale.isNotEmpty()) listener?.onShouldShowRequestPermissionRationale(rationale.toTypedArray())
        if (denied.isNotEmpty()) listener?.onPermissionDenied(denied.toTypedArray())
        // An empty vararg, or all permissions already granted, makes no request at all.
        if (notGranted.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                activity, notGranted.toTypedArray(), Constants.PERMISSION_CODE_READ_EXTERNAL_STORAGE
            )
        }
    }
}
