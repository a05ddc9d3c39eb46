/*
 * Records video. open() sets up a MediaRecorder for H.264 and AAC MPEG-4 at the output size, with
 * the microphone as the audio source and a Surface as the video source. It then starts recording
 * into that Surface. Each GL frame is drawn there with its time. close() stops and releases the
 * recorder. The next frame then drops the EGL surface on the GL thread.
 */
package com.app.module.camera2.core.observer

import android.media.MediaRecorder
import android.view.Surface
import com.app.module.camera2.core.EglCore
import com.app.module.camera2.ui.Camera2Activity
import com.app.module.camera2.utils.FileUtils

/**
 * 录像: 打开时把每帧连同时间画到 MediaRecorder 的 Surface 上
 */
class VideoCapturer(private val activity: Camera2Activity) : SurfaceObserver() {

    private var recorder: MediaRecorder? = null

    private var surface: Surface? = null

    @Synchronized
    fun open(orientation: Int) {
        // MediaRecorder requires this order: sources, then the output format, then the file,
        // encoders and size, then prepare.
        val recorder = MediaRecorder(activity).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(FileUtils.getPath(false))
            setVideoEncodingBitRate(10_000_000)
            setVideoFrameRate(30)
            setVideoSize(width, height)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOrientationHint(orientation)
            prepare()
        }
        // The input Surface is read after prepare and before start.
        surface = recorder.surface
        recorder.start()
        this.recorder = recorder
    }

    @Synchronized
    fun close() {
        recorder?.apply {
            stop()
            release()
        }
        recorder = null
        surface = null
    }

    fun isOpen() = recorder != null

    /**
     * The same lock as open and close, so the recorder cannot be stopped while a frame is being
     * drawn into its Surface.
     */
    @Synchronized
    override fun onFrame(egl: EglCore, texture: Int, time: Long) {
        val target = surface
        // Milliseconds become nanoseconds: 33 ms becomes 33,000,000 ns. A null surface frees the
        // EGL surface on the GL thread, where it was made.
        if (target == null) release(egl) else drawOn(egl, target, texture, time * 1_000_000)
    }
}
