/*
 * Draws each frame onto an android Surface. It keeps one COPY renderer and one EGL window surface
 * for the current target. Both are rebuilt when a different Surface object arrives and are dropped
 * by release. Subclasses call drawOn from onFrame on the GL thread.
 */
package com.app.module.camera2.core.observer

import android.opengl.EGLSurface
import android.view.Surface
import com.app.module.camera2.core.EglCore
import com.app.module.camera2.renderer.filter.FilterRenderer

/**
 * 把每帧画到一个 Surface 上的 EGL 窗口表面
 */
abstract class SurfaceObserver : FrameObserver() {

    private var renderer: FilterRenderer? = null
    private var eglSurface: EGLSurface? = null
    private var target: Surface? = null

    /**
     * Draws the frame on the Surface at the output size; a new Surface gets a new EGL surface. The
     * processor makes its own surface current again before the next frame.
     */
    protected fun drawOn(egl: EglCore, surface: Surface, texture: Int, timeNs: Long?) {
        // The comparison is by identity, so only a new Surface object triggers a rebuild. After
        // release, the same Surface is rebuilt too, because target is cleared.
        if (surface !== target) {
            release(egl)
            renderer = FilterRenderer(FilterRenderer.COPY).apply { create() }
            eglSurface = egl.createWindowSurface(surface)
            target = surface
        }
        egl.makeCurrent(eglSurface!!)
        // The window surface's own frame buffer is bound, since FilterRenderer.draw unbinds to 0.
        // The copy covers the output size.
        renderer!!.drawTo(texture, width, height)
        egl.swap(eglSurface!!, timeNs)
    }

    /**
     * All three fields are cleared together, so the next drawOn always starts fresh.
     */
    override fun release(egl: EglCore) {
        eglSurface?.let { egl.destroySurface(it) }
        renderer?.destroy()
        eglSurface = null
        renderer = null
        target = null
    }
}
