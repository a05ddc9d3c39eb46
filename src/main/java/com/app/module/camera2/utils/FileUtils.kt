/*
 * Builds unique output paths under the public Pictures or Movies folder, in a Camera2 subfolder
 * that is created when missing.
 */
package com.app.module.camera2.utils

import android.os.Environment
import java.io.File

object FileUtils {

    private var lastStamp = 0L

    /** A new path, never given before, for a picture (.jpg) or a video (.mp4) in the app's folder. */
    @Synchronized
    fun getPath(isImage: Boolean): String {
        // The stamp always rises. Two calls in the same millisecond 1000 give 1000 and then 1001.
        lastStamp = maxOf(lastStamp + 1, System.currentTimeMillis())
        val type = if (isImage) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
        val dir = File(Environment.getExternalStoragePublicDirectory(type), "Camera2")
        dir.mkdirs()
        return File(dir, if (isImage) "IMG_$lastStamp.jpg" else "VID_$lastStamp.mp4").absolutePath
    }
}
