/*
 * Gathers the context helpers that the camera screens use. Config reads and writes camera settings
 * straight through to one private SharedPreferences file, with no cached copy. The other helpers
 * look up the back camera, check a permission by its Permission id, and show short toasts.
 */
package com.app.module.camera.extensions

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.app.module.camera.bean.Permission

/**
 * 相机设置, 保存在 SharedPreferences
 */
class Config(private val context: Context) {
    /**
     * Every Config made from any context reads this same file, so the values are shared across
     * instances.
     */
    private val prefs = context.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)

    var alwaysOpenBackCamera: Boolean
        get() = prefs.getBoolean("always_open_back_camera", false)
        set(value) = prefs.edit().putBoolean("always_open_back_camera", value).apply()

    /**
     * When nothing is stored, each read asks the CameraManager again for the back camera. That
     * fallback is never written back.
     */
    var lastUsedCamera: String
        get() = prefs.getString("last_used_camera", null) ?: getBackCameraId(context)
        set(value) = prefs.edit().putString("last_used_camera", value).apply()

    /**
     * The four resolution indices default to 0, the first entry, until one is set.
     */
    var frontPhotoResIndex: Int
        get() = prefs.getInt("front_photo_res_index", 0)
        set(value) = prefs.edit().putInt("front_photo_res_index", value).apply()

    var frontVideoResIndex: Int
        get() = prefs.getInt("front_video_res_index", 0)
        set(value) = prefs.edit().putInt("front_video_res_index", value).apply()

    var backPhotoResIndex: Int
        get() = prefs.getInt("back_photo_res_index", 0)
        set(value) = prefs.edit().putInt("back_photo_res_index", value).apply()

    var backVideoResIndex: Int
        get() = prefs.getInt("back_video_res_index", 0)
        set(value) = prefs.edit().putInt("back_video_res_index", value).apply()
}

/**
 * The application context is used, so a Config never holds an activity. Each call returns a new
 * Config over the same preferences.
 */
fun getAppConfig(context: Context) = Config(context.applicationContext)

val Context.appConfig: Config
    /**
     * On the JVM this getter would compile to getAppConfig(Context), the same signature as the
     * function above. The JvmName keeps the two apart.
     */
    @JvmName("appConfigOf") get() = getAppConfig(this)

/** The id of the first camera that faces back, "0" when none does. */
fun getBackCameraId(context: Context): String {
    val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // Each camera's characteristics are read in id order. The first one whose LENS_FACING is BACK
    // wins.
    return manager.cameraIdList.firstOrNull {
        manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
    } ?: "0"
}

/** The LENS_FACING value of a front camera. */
val Context.frontCameraId: Int get() = CameraCharacteristics.LENS_FACING_FRONT

/**
 * The Permission id is turned into its manifest string first, so an id that is not 1 to 3 checks
 * RECORD_AUDIO.
 */
fun hasPermission(context: Context, permissionId: Int) =
        ContextCompat.checkSelfPermission(context, Permission.getPermissionString(permissionId)) == PackageManager.PERMISSION_GRANTED

fun toast(context: Context, resId: Int) = toast(context, context.getString(resId))

fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

/**
 * Without this name, the extension would compile to toast(Context, String) and clash with the
 * function above.
 */
@JvmName("toastText")
fun Context.toast(text: String) = toast(this, text)
