/*
 * Runs a Camera2 preview into a SurfaceTexture built on a GL texture, and serves it through the
 * Provider calls open, frame and close. setOutputSize must run before open(). It picks the first
 * camera whose facing matches and reads its zoom, flash, focus and sensor orientation. It then
 * chooses mPreviewSize, which open() and the device callback read. open() starts a background
 * HandlerThread and opens the device on the UI thread. The device callback builds one preview
 * session with a repeating request, and each completed capture leaves one permit in mFrameSem, so
 * frame() blocks until a new frame arrives. close() wakes any waiting frame() call, closes the
 * session and device under the open/close semaphore, and stops the background thread.
 */
package com.app.module.camera2.core.provider

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaActionSound
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import com.app.module.camera.bean.SimpleSize
import com.app.module.camera.extensions.appConfig
import com.app.module.camera.extensions.frontCameraId
import com.app.module.camera.extensions.toast
import com.app.module.camera2.ui.Camera2Activity
import com.app.module.camera2.utils.TextureUtils
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Camera2 渲染
 */
class CameraProvider @SuppressLint("ClickableViewAccessibility")
constructor(activity: Camera2Activity, initPhotoMode: Boolean) : Provider {

    /**
     * Caps the preview size after it is taken from the display size, so a 1080x2400 display
     * swapped to 2400x1080 ends up limited to 1920x1080.
     */
    private val MAX_PREVIEW_WIDTH = 1920

    private val MAX_PREVIEW_HEIGHT = 1080

    /**
     * MediaRecorder sizes above these caps are dropped in getAvailableVideoSizes, so 3840x2160
     * stays and 4096x3072 is removed.
     */
    private val MAX_VIDEO_WIDTH = 4096

    private val MAX_VIDEO_HEIGHT = 2160

    private val mActivity: Camera2Activity

    /**
     * Degrees read from SENSOR_ORIENTATION in setupCameraOutputs; 90 or 270 swaps width and height
     * before preview sizes are matched.
     */
    private var mSensorOrientation = 0

    /**
     * Reset to 1 on each camera setup; the maximum is the device's
     * SCALER_AVAILABLE_MAX_DIGITAL_ZOOM.
     */
    private var mZoomLevel = 1f

    private var mMaxZoomLevel = 1f

    private var mIsFlashSupported = true

    private var mIsZoomSupported = true

    private var mIsFocusSupported = true

    private var mUseFrontCamera = false

    private var mIsInPhotoMode = true

    /**
     * Set by setupCameraOutputs to the chosen camera; openCamera and the default argument of
     * getCameraCharacteristics use it.
     */
    private var mCameraId = ""

    /**
     * Becomes 1 once the repeating preview request has been set on a configured session.
     */
    private var mCameraState = 0

    private var mBackgroundThread: HandlerThread? = null

    private var mBackgroundHandler: Handler? = null

    /**
     * Assigned only when setupCameraOutputs runs to its end for a camera; open() and onOpened read
     * it, so they need a prior successful setOutputSize.
     */
    private lateinit var mPreviewSize: Size

    /**
     * Kept so switchCamera can run the setup again for the same view.
     */
    private var mViewSize = SimpleSize(0, 0)

    private var mCameraDevice: CameraDevice? = null

    private var mCameraCharacteristics: CameraCharacteristics? = null

    private var mCaptureSession: CameraCaptureSession? = null

    private var mPreviewRequestBuilder: CaptureRequest.Builder? = null

    private var mPreviewRequest: CaptureRequest? = null

    /**
     * Single permit for opening and closing: openCamera takes it, then the first device callback
     * or a throwing open gives it back, and closeCamera holds it while closing.
     */
    private val mCameraOpenCloseLock = Semaphore(1)

    /**
     * Created with zero permits in open(); captures keep it at one permit at most, frame() waits
     * on it, and close() sets it to null so later frame() calls return without waiting.
     */
    private var mFrameSem: Semaphore? = null

    private val mMediaActionSound = MediaActionSound()

    /**
     * Device callbacks for one open call; the surface is the texture made in open().
     */
    inner class SimpleStateCallback(private val surface: SurfaceTexture) : CameraDevice.StateCallback() {

        // True after onOpened has released the open permit, so onDisconnected and onError release
        // it only when onOpened never ran.
        private var mOpened = false

        @SuppressLint("Recycle")
        override fun onOpened(cameraDevice: CameraDevice) {
            // Releases the permit taken by tryAcquire in openCamera. The first state callback
            // releases it, exactly once, so closeCamera can acquire it again.
            mCameraOpenCloseLock.release()
            mOpened = true
            mCameraDevice = cameraDevice
            try {
                // Any session left from an earlier device is closed before a new one is made.
                closeCaptureSession()
                // The texture buffers are sized to the chosen preview, so frames arrive at
                // mPreviewSize.
                surface.setDefaultBufferSize(mPreviewSize.width, mPreviewSize.height)
                val surfaceList = Collections.singletonList(Surface(surface))
                mPreviewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW)
                    addTarget(surfaceList[0])
                }
                // The session has the single preview surface; when it is configured,
                // mImagePreviewCallback starts the repeating request on the background handler.
                cameraDevice.createCaptureSession(surfaceList, mImagePreviewCallback, mBackgroundHandler)
            } catch (e: Exception) {
                mActivity.toast("Create capture session $e")
            }
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            if (!mOpened) mCameraOpenCloseLock.release()
            cameraDevice.close()
            mCameraDevice = null
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            if (!mOpened) mCameraOpenCloseLock.release()
            cameraDevice.close()
            mCameraDevice = null
        }

    }

    private val mImagePreviewCallback: CameraCaptureSession.StateCallback = object : CameraCaptureSession.StateCallback() {

        override fun onConfigured(session: CameraCaptureSession) {
            mCaptureSession = session
            try {
                mPreviewRequestBuilder?.apply {
                    set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, getFrameRange())
                    mPreviewRequest = build()
                    // Every completed frame reaches mImageCaptureCallback on the background
                    // handler.
                    session.setRepeatingRequest(mPreviewRequest!!, mImageCaptureCallback, mBackgroundHandler)
                }
                mCameraState = 1
            } catch (e: Exception) {
                mActivity.toast("Set repeating request $e")
            }
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {}
    }

    private val mImageCaptureCallback: CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {

        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            // Draining before releasing keeps at most one permit, so a slow frame() caller wakes
            // once for the newest frame instead of working through a backlog.
            mFrameSem?.drainPermits()
            mFrameSem?.release()
        }
    }

    init {
        mActivity = activity
        // Characteristics of the camera id saved from the last session decide the first facing; on
        // failure they are null.
        val characteristics = try {
            getCameraCharacteristics(mActivity.appConfig.lastUsedCamera)
        } catch (e: Exception) {
            mActivity.toast("Get camera characteristics $e")
            null
        }
        val isFront = characteristics?.get(CameraCharacteristics.LENS_FACING).toString() == mActivity.frontCameraId.toString()
        // The alwaysOpenBackCamera setting overrides the saved facing.
        mUseFrontCamera = !mActivity.appConfig.alwaysOpenBackCamera && isFront
        mIsInPhotoMode = initPhotoMode
        // The sounds are loaded once here so later play calls do not wait on loading.
        mMediaActionSound.apply {
            load(MediaActionSound.START_VIDEO_RECORDING)
            load(MediaActionSound.STOP_VIDEO_RECORDING)
            load(MediaActionSound.SHUTTER_CLICK)
        }
    }

    /**
     * The camera is closed before the thread its callbacks run on is stopped; quitSafely lets
     * queued messages finish and join waits for the thread to end.
     */
    private fun onPaused() {
        closeCamera()
        try {
            mBackgroundThread?.quitSafely()
            mBackgroundThread?.join()
            mBackgroundThread = null
            mBackgroundHandler = null
        } catch (e: InterruptedException) {
        }
    }

    /**
     * Records the view size, then picks the camera and the preview size for it; call this before
     * open().
     */
    fun setOutputSize(width: Int, height: Int) {
        Log.e("Camera2Activity", "CameraProvider -> setOutputSize  $width  $height")
        mViewSize = SimpleSize(width, height)
        setupCameraOutputs(width, height)
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(surface: SurfaceTexture) {
        // Each open gets its own background thread, and the camera callbacks and session run on
        // its handler.
        val backgroundThread = HandlerThread("SimpleCameraBackground")
        backgroundThread.start()
        mBackgroundHandler = Handler(backgroundThread.looper)
        mBackgroundThread = backgroundThread
        // Opening is posted to the UI thread, so openCamera returns before the device opens.
        mActivity.runOnUiThread(object : Runnable {
            override fun run() {
                // The catch is inside the runnable, so it sees the throw on the UI thread too. A
                // permit taken for an open that throws is handed back for closeCamera.
                var locked = false
                try {
                    // Waits up to 2.5 seconds for the permit, for example while a closeCamera on
                    // another thread still holds it.
                    if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                        throw RuntimeException("Time out waiting to lock camera opening.")
                    }
                    locked = true
                    getCameraManager().openCamera(mCameraId, SimpleStateCallback(surface), mBackgroundHandler)
                } catch (e: Exception) {
                    if (locked) mCameraOpenCloseLock.release()
                    mActivity.toast("Open camera $e")
                }
            }
        })
    }

    private fun closeCamera() {
        try {
            // acquire has no timeout, so closing waits until a pending open has reported back
            // through the state callback; the session is closed before the device.
            mCameraOpenCloseLock.acquire()
            mCaptureSession?.apply {
                close()
            }
            mCaptureSession = null
            mCameraDevice?.apply {
                close()
            }
            mCameraDevice = null
        } catch (e: Exception) {
        } finally {
            mCameraOpenCloseLock.release()
        }
    }

    /**
     * Runs without the semaphore; onOpened calls it after the permit has been released.
     */
    private fun closeCaptureSession() {
        mCaptureSession?.apply {
            close()
        }
        mCaptureSession = null
    }

    /**
     * The config index selects from the sizes sorted by area from largest down; with 4000x3000,
     * 1920x1080 and 640x480, index 1 gives 1920x1080. Video mode uses the capped MediaRecorder
     * sizes and photo mode uses JPEG sizes. An index past the end throws, and the try in
     * setupCameraOutputs catches it. The result is 0x0 without characteristics or a stream map.
     */
    private fun getCurrentResolution(): SimpleSize {
        mCameraCharacteristics?.apply {
            val map = get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return SimpleSize(0, 0)
            val resIndex = if (mUseFrontCamera) {
                if (!mIsInPhotoMode)
                    mActivity.appConfig.frontVideoResIndex else
                    mActivity.appConfig.frontPhotoResIndex
            } else {
                if (!mIsInPhotoMode)
                    mActivity.appConfig.backVideoResIndex else
                    mActivity.appConfig.backPhotoResIndex
            }
            val resolutions = if (!mIsInPhotoMode)
                getAvailableVideoSizes(map) else
                getAvailableImageSizes(map)
            val bestRes = resolutions.sortedByDescending { it.width * it.height }[resIndex]
            return SimpleSize(bestRes.width, bestRes.height)
        }
        return SimpleSize(0, 0)
    }

    private fun setupCameraOutputs(width: Int, height: Int) {
        val cameraManager = getCameraManager()
        try {
            // The first camera whose facing matches is used, and the return after it ends the
            // loop; if no camera matches, every field keeps its old value.
            for (id in cameraManager.cameraIdList) {
                val characteristics = getCameraCharacteristics(id)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing == null) continue
                // skip cameras facing the other way
                if (mUseFrontCamera && facing == CameraCharacteristics.LENS_FACING_BACK ||
                        (!mUseFrontCamera && facing == CameraCharacteristics.LENS_FACING_FRONT)) {
                    continue
                }
                mCameraId = id
                mCameraCharacteristics = characteristics
                mCameraCharacteristics?.apply {
                    // The return leaves setupCameraOutputs entirely when the key is absent, so the
                    // preview size and the remaining flags are not set.
                    mMaxZoomLevel = get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: return
                    mZoomLevel = 1f
                    mActivity.appConfig.lastUsedCamera = mCameraId
                    mIsFlashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
                    // A max digital zoom above 1 counts as zoom support; 1 means no zoom.
                    mIsZoomSupported = (characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 0f) > 1f
                    // Focus counts as supported only when more than one AF mode is listed; a lone
                    // mode such as OFF means fixed focus.
                    mIsFocusSupported = (characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.size ?: 0) > 1
                    var swappedDimensions = false
                    val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                    // selected output resolution
                    val selectedResolution = getCurrentResolution()
                    // preview size limits
                    val realDisplaySize = getRealDisplaySize()
                    var maxPreviewWidth = realDisplaySize.width
                    var maxPreviewHeight = realDisplaySize.height
                    var textureViewWidth = width
                    var textureViewHeight = height
                    mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                    // A sensor at 90 or 270 degrees runs landscape against a portrait view, so the
                    // view and display sizes are swapped to compare in sensor terms: a 1080x2340
                    // view becomes 2340x1080.
                    if (mSensorOrientation == 90 || mSensorOrientation == 270) {
                        swappedDimensions = true
                    }
                    if (swappedDimensions) {
                        val tempW = textureViewWidth
                        val tempH = textureViewHeight
                        textureViewWidth = tempH
                        textureViewHeight = tempW
                        val tempMaxW = maxPreviewWidth
                        val tempMaxH = maxPreviewHeight
                        maxPreviewWidth = tempMaxH
                        maxPreviewHeight = tempMaxW
                    }
                    if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
                        maxPreviewWidth = MAX_PREVIEW_WIDTH
                    }
                    if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
                        maxPreviewHeight = MAX_PREVIEW_HEIGHT
                    }
                    // preview size
                    val previewSizes = if (!mIsInPhotoMode) getAvailableVideoSizes(map) else map.getOutputSizes(SurfaceTexture::class.java)
                    mPreviewSize = chooseOptimalPreviewSize(previewSizes,
                            textureViewWidth, textureViewHeight,
                            maxPreviewWidth, maxPreviewHeight, selectedResolution)
                    mActivity.setAspectRatio(mPreviewSize.height, mPreviewSize.width)
                }
                return
            }
        } catch (e: Exception) {
            mActivity.toast("Setup camera outputs $e")
        }
    }

    /**
     * Sorts sizes that fit within the max into four groups by two tests: same aspect ratio as the
     * selected resolution, and covering the view. It tries them in order: matching and covering
     * (smallest area), matching only (largest), covering only (smallest), then neither (largest).
     * If no size fits the max, the selected resolution itself is returned.
     */
    private fun chooseOptimalPreviewSize(choices: Array<Size>, textureViewWidth: Int,
                                         textureViewHeight: Int, maxWidth: Int, maxHeight: Int,
                                         selectedResolution: SimpleSize): Size {
        val bigEnough = ArrayList<Size>()
        val notBigEnough = ArrayList<Size>()
        val bigEnoughIncorrectAR = ArrayList<Size>()
        val notBigEnoughIncorrectAR = ArrayList<Size>()
        val resWidth = selectedResolution.width
        val resHeight = selectedResolution.height
        for (option in choices) {
            if (option.width <= maxWidth && option.height <= maxHeight) {
                // The ratio test uses integer division: with 4000x3000 selected, 1440x1080 passes
                // because 1440*3000/4000 is exactly 1080.
                if (option.height == option.width * resHeight / resWidth) {
                    if (option.width >= textureViewWidth &&
                            option.height >= textureViewHeight) {
                        bigEnough.add(option)
                    } else {
                        notBigEnough.add(option)
                    }
                } else {
                    if (option.width >= textureViewWidth &&
                            option.height >= textureViewHeight) {
                        bigEnoughIncorrectAR.add(option)
                    } else {
                        notBigEnoughIncorrectAR.add(option)
                    }
                }
            }
        }
        if (bigEnough.isNotEmpty()) {
            return selectMin(bigEnough) { it.width * it.height }!!
        } else if (notBigEnough.isNotEmpty()) {
            return selectMax(notBigEnough) { it.width * it.height }!!
        } else if (bigEnoughIncorrectAR.isNotEmpty()) {
            return selectMin(bigEnoughIncorrectAR) { it.width * it.height }!!
        } else if (notBigEnoughIncorrectAR.isNotEmpty()) {
            return selectMax(notBigEnoughIncorrectAR) { it.width * it.height }!!
        }
        return selectedResolution.toSize()
    }

    // first element with the smallest selector value, or null for an empty list
    private fun selectMin(list: ArrayList<Size>, selector: (Size) -> Int): Size? {
        if (list.isEmpty()) return null
        var minElem = list[0]
        val lastIndex = list.lastIndex
        if (lastIndex == 0) return minElem
        var minValue = selector(minElem)
        for (i in 1..lastIndex) {
            val e = list[i]
            val v = selector(e)
            if (minValue > v) {
                minElem = e
                minValue = v
            }
        }
        return minElem
    }

    // first element with the largest selector value, or null for an empty list
    private fun selectMax(list: ArrayList<Size>, selector: (Size) -> Int): Size? {
        val iterator = list.iterator()
        if (!iterator.hasNext()) return null
        var maxElem = iterator.next()
        if (!iterator.hasNext()) return maxElem
        var maxValue = selector(maxElem)
        do {
            val e = iterator.next()
            val v = selector(e)
            if (maxValue < v) {
                maxElem = e
                maxValue = v
            }
        } while (iterator.hasNext())
        return maxElem
    }

    private fun getRealDisplaySize(): SimpleSize {
        val displayMetrics = DisplayMetrics()
        val windowManager = mActivity.windowManager
        // getRealMetrics gives the full display in pixels, including the system bars.
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        return SimpleSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    /**
     * Picks the widest fps range and breaks ties by the higher lower bound. [15,30], [30,30] and
     * [7,30] have widths 15, 0 and 23, so [7,30] wins. [10,30] and [15,35] tie at 20, so [15,35]
     * wins. The result is Range(0,1) when the characteristics or the key are missing.
     */
    private fun getFrameRange(): Range<Int> {
        var bestRange: Range<Int>? = null
        var currRangeSize = -1
        var currMinRange = 0
        val fpsRanges = mCameraCharacteristics?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?: return Range<Int>(0, 1)
        for (range in fpsRanges) {
            val lower = range.lower
            val upper = range.upper
            val rangeSize = upper - lower
            if (rangeSize > currRangeSize ||
                    (rangeSize == currRangeSize && lower > currMinRange)) {
                bestRange = range
                currRangeSize = rangeSize
                currMinRange = lower
            }
        }
        return bestRange!!
    }

    private fun getCameraManager() = mActivity.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    private fun getCameraCharacteristics(cameraId: String = mCameraId): CameraCharacteristics {
        return getCameraManager().getCameraCharacteristics(cameraId)
    }

    private fun getAvailableVideoSizes(map: StreamConfigurationMap): Array<Size> {
        return map.getOutputSizes(MediaRecorder::class.java).filter {
            it.width <= MAX_VIDEO_WIDTH && it.height <= MAX_VIDEO_HEIGHT
        }.toTypedArray()
    }

    /**
     * JPEG unless another format is passed.
     */
    private fun getAvailableImageSizes(map: StreamConfigurationMap, format: Int = ImageFormat.JPEG): Array<Size> {
        return map.getOutputSizes(format)
    }


    @SuppressLint("MissingPermission")
    override fun open(): TextureBean {
        // A fresh semaphore with no permits makes the first frame() wait for the first completed
        // capture.
        mFrameSem = Semaphore(0)
        val texture = TextureUtils.createTextureID(true)
        val surfaceTexture = SurfaceTexture(texture)
        // The size comes from setOutputSize; the device opens afterwards and asynchronously, so
        // the returned texture gets no frames at first.
        surfaceTexture.setDefaultBufferSize(mPreviewSize.width, mPreviewSize.height)
        Log.e("Camera2Activity", "CameraProvider -> open() $mPreviewSize")
        openCamera(surfaceTexture)
        return TextureBean(texture, surfaceTexture, mPreviewSize)
    }

    override fun close() {
        // Drain then release leaves one permit, which wakes a thread blocked in frame() once; the
        // null then makes later frame() calls return at once.
        mFrameSem?.drainPermits()
        mFrameSem?.release()
        mFrameSem = null
        onPaused()
    }

    /**
     * Blocks until the next capture completes and always returns false; an interrupt is printed
     * and the call returns without a frame.
     */
    override fun frame(): Boolean {
        try {
            mFrameSem?.acquire()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Wall-clock milliseconds, not the frame timestamp of the SurfaceTexture.
     */
    override fun time(): Long {
        return System.currentTimeMillis()
    }

    override fun isLandscape(): Boolean {
        return false
    }

    fun rotateCamera() {
    }

    fun switchCamera() {
        // Flips the flag and sets the outputs up again for the same view size; the camera opens
        // with them on the next open().
        mUseFrontCamera = !mUseFrontCamera
        setOutputSize(mViewSize.width, mViewSize.height)
    }

    /**
     * Degrees from the last setup, or 0 before any setup.
     */
    fun getSensorOrientation(): Int = mSensorOrientation
}
