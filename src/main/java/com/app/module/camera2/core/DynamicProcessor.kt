/*
 * Drives the camera pipeline on its own thread. That thread makes the EGL context, opens the
 * camera and then loops. Each pass waits for a frame, updates the camera's SurfaceTexture and
 * draws it through the OES input renderer and then the optional renderer chain. The resulting 2D
 * texture goes to every observer. start, stop and switchCamera run on other threads and only set
 * volatile flags or close the camera. The GL thread does all opening, releasing and GL work, in
 * the order process keeps.
 */
package com.app.module.camera2.core

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Size
import com.app.module.camera2.core.observer.FrameObserver
import com.app.module.camera2.core.provider.CameraProvider
import com.app.module.camera2.core.provider.TextureBean
import com.app.module.camera2.renderer.GLRenderer
import com.app.module.camera2.renderer.filter.FilterRenderer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * GL 线程: 打开相机, 每帧把相机纹理画过渲染链, 交给每个观察者
 */
class DynamicProcessor(private val camera: CameraProvider) {

    /**
     * Copy-on-write lets other threads add observers while the GL thread is iterating them.
     */
    private val observers = CopyOnWriteArrayList<FrameObserver>()

    private var renderer: GLRenderer? = null

    private var thread: Thread? = null

    /**
     * The three flags are written by the caller's thread and read by the GL thread, hence
     * volatile.
     */
    @Volatile
    private var running = false

    @Volatile
    private var switchRequested = false

    @Volatile
    private var reopenRequested = false

    fun addObserver(observer: FrameObserver) {
        observers.add(observer)
    }

    /** Taken when the GL thread starts. */
    fun setRenderer(renderer: GLRenderer) {
        this.renderer = renderer
    }

    /**
     * Starts the GL thread. While it runs, it reopens the camera after the next frame instead: the
     * camera is opened and closed on the GL thread only, never while an open is still on its way.
     */
    fun start() {
        // A second start while running only asks for a reopen. It never starts a second thread.
        if (running) {
            reopenRequested = true
            return
        }
        running = true
        thread = Thread({ process() }, "DynamicProcessor").apply { start() }
    }

    fun stop() {
        // The flag is cleared before the camera is closed. When the woken frame() returns, the
        // loop then sees running false and exits, and join can finish.
        running = false
        reopenRequested = false
        // Closing wakes a frame() that waits.
        camera.close()
        thread?.join()
        thread = null
    }

    /** The GL thread reopens the camera that faces the other way after the next frame. */
    fun switchCamera() {
        switchRequested = true
    }

    private fun process() {
        val egl = EglCore()
        // The input samples the camera's external OES texture and writes a 2D texture that the
        // chain and the observers can read.
        val input = FilterRenderer(FilterRenderer.OES, GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        val chain = renderer
        input.create()
        chain?.create()
        var bean = openCamera(input, chain)
        while (running) {
            camera.frame()
            // stop() wakes a waiting frame() by closing the camera, so the loop must check the
            // flag again before touching the texture.
            if (!running) break
            // The old texture is released before the reopen. The flags are cleared only after the
            // switch, so a request made mid-reopen is kept for the next pass.
            if (switchRequested || reopenRequested) {
                camera.close()
                release(bean)
                if (switchRequested) camera.switchCamera()
                switchRequested = false
                reopenRequested = false
                bean = openCamera(input, chain)
                // A frame that arrives during the reopen is not drawn. The loop goes back to
                // waiting on the new camera.
                continue
            }
            // Surface observers leave their own window surface current, so the pbuffer is made
            // current again before updateTexImage.
            egl.makeCurrent()
            bean.surfaceTexture.updateTexImage()
            // The SurfaceTexture's transform becomes the input renderer's coordinate matrix, so
            // the camera's orientation and crop are applied when sampling.
            bean.surfaceTexture.getTransformMatrix(input.matrix)
            // With no chain, observers get the input renderer's texture directly.
            val texture = input.draw(bean.textureId).let { chain?.draw(it) ?: it }
            val time = camera.time()
            observers.forEach { it.onFrame(egl, texture, time) }
        }
        camera.close()
        // Observers release before the EGL context goes, while their GL and EGL objects can still
        // be deleted.
        observers.forEach { it.release(egl) }
        release(bean)
        input.destroy()
        chain?.destroy()
        egl.release()
    }

    /** Opens the camera; the frames stand upright unless the camera gives them landscape. */
    private fun openCamera(input: GLRenderer, chain: GLRenderer?): TextureBean {
        val bean = camera.open()
        // For example, a 1920x1080 buffer from a camera that is not landscape sizes the renderers
        // at 1080x1920.
        val size = if (camera.isLandscape()) bean.size else Size(bean.size.height, bean.size.width)
        input.sizeChanged(size.width, size.height)
        chain?.sizeChanged(size.width, size.height)
        return bean
    }

    private fun release(bean: TextureBean) {
        bean.surfaceTexture.release()
        GLES20.glDeleteTextures(1, intArrayOf(bean.textureId), 0)
    }
}
