/*
 * A plain width and height pair that converts to an android.util.Size.
 */
package com.app.module.camera.bean

import android.util.Size

data class SimpleSize(val width: Int, val height: Int) {
    fun toSize() = Size(width, height)
}
