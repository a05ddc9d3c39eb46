package com.app.module.camera2

import android.graphics.SurfaceTexture
import android.view.Surface

import com.app.module.camera2.core.DynamicProcessor
import com.app.module.camera2.core.observer.FramePreviewer
import com.app.module.camera2.core.observer.ImageCapturer
import com.app.module.camera2.core.observer.VideoCapturer
import com.app.module.camera2.core.provider.CameraProvider
import com.app.module.camera2.renderer.GLRenderer
import com.app.module.camera2.ui.Camera2Activity

/**
 * Camera的功能具现化
 */
class CameraMapper(activity: Camera2Activity) {

    private val shower = FramePreviewer(activity)
    private val imageCapture = ImageCapturer(activity)
    private val videoCapture = VideoCapturer(activity)

    private val camera = CameraProvider(activity, true)
    private val process = DynamicProcessor(camera)

    init {
        // Observers are registered once, at construction, before any start call.
        process.addObserver(shower)
        process.addObserver(imageCapture)
        process.addObserver(videoCapture)
    }

    /**
     * Camera相应尺寸变更
     */
    fun setCameraChange(surface: SurfaceTexture, witch: Int, height: Int) = camera.setOutputSize(witch, height)

    /**
     * 预览相应尺寸变更
     */
    fun setPreviewChange(surface: SurfaceTexture, witch: Int, height: Int) {
        // Both capturers follow the preview size, not the camera output size set in
        // setCameraChange.
        imageCapture.setOutputSize(witch, height)
        videoCapture.setOutputSize(witch, height)
        shower.setOutputSize(witch, height)
        // A new Surface wraps the texture on every preview size change.
        shower.setSurface(Surface(surface))
    }

    /**
     * 设置一个输入渲染器
     */
    fun setRenderer(renderer: GLRenderer) = process.setRenderer(renderer)

    /**
     * 打开屏幕
     */
    fun open() {
        // The previewer opens before the processor starts; close reverses this, closing the
        // previewer before stopping.
        shower.open()
        process.start()
    }

    /**
     * 关闭屏幕
     */
    fun close() {
        shower.close()
        process.stop()
    }

    /**
     * 切换相机
     */
    fun switchCamera() = process.switchCamera()

    /**
     * 截图模式
     */
    fun captureImage() = imageCapture.open()

    /**
     * 录屏模式
     */
    fun captureVideo() {
        // Recording opens with the camera's sensor orientation as read at this moment.
        videoCapture.open(camera.getSensorOrientation())
    }

    /**
     * 视频录制状态
     */
    fun isVideoRecording(): Boolean = videoCapture.isOpen()

    /**
     * 屏幕刷新状态
     */
    fun isScreenShowing(): Boolean = shower.isOpen()

    /**
     * 关闭录屏
     */
    fun capturevideoOver() {
        videoCapture.close()
    }

    /**
     * 旋转相机
     */
    fun rotateCamera() {
        camera.rotateCamera()
    }

}
