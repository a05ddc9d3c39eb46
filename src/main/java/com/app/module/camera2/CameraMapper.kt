/*
 * Connects one camera provider through a DynamicProcessor to three observers: a frame previewer,
 * an image capturer and a video capturer. Texture callbacks set sizes: camera size goes to the
 * provider, and preview size goes to all three observers. open starts the previewer and then the
 * processor, and close shuts them in the same order.
 */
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

    private val previewer = FramePreviewer(activity)
    private val imageCapture = ImageCapturer(activity)
    private val videoCapture = VideoCapturer(activity)

    private val camera = CameraProvider(activity, true)
    private val processor = DynamicProcessor(camera)

    /**
     * Observers are registered once, at construction, before any open call.
     */
    init {
        processor.addObserver(previewer)
        processor.addObserver(imageCapture)
        processor.addObserver(videoCapture)
    }

    /**
     * Camera相应尺寸变更
     */
    fun setCameraChange(surface: SurfaceTexture, width: Int, height: Int) = camera.setOutputSize(width, height)

    /**
     * 预览相应尺寸变更
     */
    fun setPreviewChange(surface: SurfaceTexture, width: Int, height: Int) {
        // All three observers take the preview dimensions, not the camera size set by
        // setCameraChange.
        imageCapture.setOutputSize(width, height)
        videoCapture.setOutputSize(width, height)
        previewer.setOutputSize(width, height)
        // Each preview size change wraps the texture in a new Surface.
        previewer.setSurface(Surface(surface))
    }

    /**
     * 设置一个输入渲染器
     */
    fun setRenderer(renderer: GLRenderer) = processor.setRenderer(renderer)

    /**
     * 打开屏幕
     */
    fun open() {
        previewer.open()
        // The previewer is opened before the processor starts.
        processor.start()
    }

    /**
     * 关闭屏幕
     */
    fun close() {
        previewer.close()
        processor.stop()
    }

    /**
     * 切换相机
     */
    fun switchCamera() = processor.switchCamera()

    /**
     * 截图模式
     */
    fun captureImage() = imageCapture.open()

    /**
     * 录屏模式
     */
    fun captureVideo() {
        // Sensor orientation is read from the provider when recording opens.
        videoCapture.open(camera.getSensorOrientation())
    }

    /**
     * 视频录制状态
     */
    fun isVideoRecording(): Boolean = videoCapture.isOpen()

    /**
     * 屏幕刷新状态
     */
    fun isScreenShowing(): Boolean = previewer.isOpen()

    /**
     * 关闭录屏
     */
    fun captureVideoOver() {
        videoCapture.close()
    }

    /**
     * 旋转相机
     */
    fun rotateCamera() {
        camera.rotateCamera()
    }

}
