/*
 * Previews on screen. The UI thread sets the Surface and toggles open. On the GL thread, each
 * frame is copied onto that Surface through SurfaceObserver with no presentation time.
 */
package com.app.module.camera2.core.observer

import android.view.Surface
import com.app.module.camera2.core.EglCore
import com.app.module.camera2.ui.Camera2Activity

/**
 * 屏幕预览: 打开时把每帧画到预览的 Surface 上
 */
class FramePreviewer(@Suppress("UNUSED_PARAMETER") activity: Camera2Activity) : SurfaceObserver() {

    /**
     * Both fields are written on the UI thread and read on the GL thread.
     */
    @Volatile
    private var surface: Surface? = null

    @Volatile
    private var open = false

    fun setSurface(surface: Surface) {
        this.surface = surface
    }

    fun open() {
        open = true
    }

    fun close() {
        open = false
    }

    fun isOpen() = open

    override fun onFrame(egl: EglCore, texture: Int, time: Long) {
        // The surface is read once, so a concurrent setSurface cannot change it between the null
        // check and the draw.
        val target = surface
        if (open && target != null) drawOn(egl, target, texture, null)
    }
}
