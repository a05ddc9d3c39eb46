/*
 * Runs one runtime permission request per id. handlePermission answers at once when the permission
 * is held. Otherwise it stores the callback under the id and asks the system.
 * onRequestPermissionsResult must then be given the activity's results so that the stored callback
 * hears the outcome.
 */
package com.app.module.camera.bean

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.app.module.camera.extensions.hasPermission

/**
 * 运行时权限: 已授予时立即回调, 否则发起请求, 由 onRequestPermissionsResult 回调
 */
class Permission {

    /**
     * Pending callbacks, keyed by the permission id, which is also the request code.
     */
    private val callbacks = HashMap<Int, (Boolean) -> Unit>()

    fun handlePermission(activity: Activity, permissionId: Int, callback: (granted: Boolean) -> Unit) {
        if (hasPermission(activity, permissionId)) {
            callback(true)
        } else {
            // A second request for the same id before its result arrives replaces the first
            // callback, so the first one is never called.
            callbacks[permissionId] = callback
            ActivityCompat.requestPermissions(activity, arrayOf(getPermissionString(permissionId)), permissionId)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The callback is removed before it is invoked, so each result is used once. An empty
        // grant array, as when the request is interrupted, counts as denied. An unknown request
        // code calls nothing.
        callbacks.remove(requestCode)?.invoke(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    /**
     * Any id other than 1, 2 or 3 maps to RECORD_AUDIO.
     */
    companion object {
        // Permission ids: 1 read storage, 2 write storage, 3 camera, 4 audio
        fun getPermissionString(id: Int) = when (id) {
            1 -> Manifest.permission.READ_EXTERNAL_STORAGE
            2 -> Manifest.permission.WRITE_EXTERNAL_STORAGE
            3 -> Manifest.permission.CAMERA
            else -> Manifest.permission.RECORD_AUDIO
        }
    }
}
