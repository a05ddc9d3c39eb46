/*
 * Captures one still image. open() records whether the last used camera faces front, then arms the
 * capturer. The next GL frame disarms it, copies the texture at the output size into a temporary
 * flipped frame buffer and reads it back as RGBA bytes. The save task is then started on the UI
 * thread.
 */
package com.app.module.camera2.core.observer

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.GLES20
import com.app.module.camera.extensions.appConfig
import com.app.module.camera.extensions.frontCameraId
import com.app.module.camera2.core.EglCore
import com.app.module.camera2.renderer.filter.FilterRenderer
import com.app.module.camera2.task.ImageSaveTask
import com.app.module.camera2.ui.Camera2Activity
import java.nio.ByteBuffer

/**
 * 截图: open() 之后的下一帧按输出尺寸读成 RGBA 字节, 交给 ImageSaveTask 保存
 */
class ImageCapturer(private val activity: Camera2Activity) : FrameObserver() {

    @Volatile
    private var armed = false

    private var frontCamera = false

    fun open() {
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // The lens facing is looked up through the camera id stored in the app config. It is
        // compared with the LENS_FACING_FRONT value.
        val facing = manager.getCameraCharacteristics(activity.appConfig.lastUsedCamera).get(CameraCharacteristics.LENS_FACING)
        frontCamera = facing == activity.frontCameraId
        armed = true
    }

    override fun onFrame(egl: EglCore, texture: Int, time: Long) {
        if (!armed) return
        // Disarming first means each open() captures exactly one frame.
        armed = false
        val width = width
        val height = height
        // Rows are read bottom up, so the copy is drawn upside down.
        val copy = FilterRenderer(FilterRenderer.COPY).apply {
            // FLIP is column-major and maps (s, t) to (s, 1 - t). So t = 0 samples row 1 and t = 1
            // samples row 0, which turns the image upside down before the read.
            FLIP.copyInto(matrix)
            create()
            sizeChanged(width, height)
        }
        copy.draw(texture)
        copy.bind()
        // Four bytes per pixel. For example, 1080x1920 needs 8,294,400 bytes.
        val pixels = ByteArray(width * height * 4)
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels))
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        copy.destroy()
        // The flag is copied before posting, so a later open() on the UI thread cannot change what
        // this capture saves.
        val front = frontCamera
        activity.runOnUiThread { ImageSaveTask(width, height, front).execute(pixels) }
    }

    companion object {
        private val FLIP = floatArrayOf(1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f)
    }
}
