/*
 * Owns the EGL display, config and context for one GL thread. The constructor binds the context to
 * a 1x1 pbuffer on the thread that builds the object. Observers create window surfaces from the
 * same config, make them current to draw, and swap them. The processor switches back to the
 * pbuffer with the default argument of makeCurrent.
 */
package com.app.module.camera2.core

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * GL 线程的 EGL 环境: 一个可录制的 ES 2 上下文, 平时绑定在 1x1 的 pbuffer 上
 */
class EglCore {

    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val config: EGLConfig
    private val context: android.opengl.EGLContext
    private val pbuffer: EGLSurface

    init {
        val version = IntArray(2)
        // The major and minor versions go into index 0 and index 1.
        EGL14.eglInitialize(display, version, 0, version, 1)
        val configs = arrayOfNulls<EGLConfig>(1)
        // EGL_RECORDABLE_ANDROID asks for a config whose window surfaces can feed a video
        // encoder's input Surface, such as the MediaRecorder surface that VideoCapturer uses.
        val attributes = intArrayOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE)
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, IntArray(1), 0)
        // This throws if no config matched.
        config = configs[0]!!
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        pbuffer = EGL14.eglCreatePbufferSurface(display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        // Binding here means the object must be built on the thread that will draw.
        makeCurrent()
    }

    fun createWindowSurface(surface: Surface): EGLSurface =
            EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)

    fun makeCurrent(surface: EGLSurface = pbuffer) = EGL14.eglMakeCurrent(display, surface, surface, context)

    /** Shows what was drawn on the surface; a recorder's surface also gets the frame's time. */
    fun swap(surface: EGLSurface, timeNs: Long?) {
        // The presentation time is in nanoseconds and is set before the swap that sends the frame.
        if (timeNs != null) EGLExt.eglPresentationTimeANDROID(display, surface, timeNs)
        EGL14.eglSwapBuffers(display, surface)
    }

    fun destroySurface(surface: EGLSurface) = EGL14.eglDestroySurface(display, surface)

    fun release() {
        // The context is unbound first, so the pbuffer and the context can be destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        destroySurface(pbuffer)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
    }
}
