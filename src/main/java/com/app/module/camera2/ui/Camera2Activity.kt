/*
 * Shows a full-screen Camera2 capture screen and hands all camera work to a CameraMapper once
 * camera and storage permissions are granted. The first onResume starts a chain of permission
 * requests through the shared Permission object. Results reach it from onRequestPermissionsResult,
 * and the chain ends in initializeCamera. That method inflates the layout, creates the mapper,
 * wires the buttons, and sets a SurfaceTextureListener. The listener installs a group of vignette
 * and sepia renderers, passes the surface and its sizes on, opens the camera on a size change and
 * closes it when the surface goes.
 */
package com.app.module.camera2.ui

import android.graphics.SurfaceTexture
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Log
import android.view.OrientationEventListener
import android.view.TextureView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.app.module.camera.R
import com.app.module.camera.bean.Permission
import com.app.module.camera.extensions.getAppConfig
import com.app.module.camera.extensions.getBackCameraId
import com.app.module.camera.extensions.hasPermission
import com.app.module.camera.extensions.toast
import com.app.module.camera2.CameraMapper
import com.app.module.camera2.renderer.filter.func.SepiaRenderer
import com.app.module.camera2.renderer.filter.func.VignetteRenderer
import com.app.module.camera2.renderer.group.GroupRenderer
import com.app.module.camera2.view.CameraTextureView

class Camera2Activity : AppCompatActivity() {
    /**
     * One Permission instance serves every request here, so each result routed through
     * onRequestPermissionsResult can reach the callback that asked for it.
     */
    internal val permission = Permission()
    private lateinit var mOrientationEventListener: OrientationEventListener
    /**
     * Null until initializeCamera runs and again after onDestroy, so every use goes through a safe
     * call.
     */
    internal var mPreview: CameraMapper? = null
    /**
     * Holds the last orientation class (0, 1 or 2) the sensor listener acted on; it starts at
     * portrait.
     */
    var mLastHandledOrientation = 0
    private var mInitStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // These flags are added before super.onCreate. They let the screen show over the lock
        // screen, turn the display on, dismiss the keyguard and hide the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        // The content view is only set later in initializeCamera, so this feature request comes
        // before any content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initVariables()
        supportActionBar?.hide()

        // The listener is only created here; onResume enables it.
        setupOrientationEventListener()
    }

    override fun onResume() {
        super.onResume()
        // The screen is kept on only while resumed, and onPause clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On the first resume, before any grant, the listener stays off. A later resume, such as
        // after the permission dialog, enables it once both permissions are held.
        if (hasStorageAndCameraPermissions()) {
            mOrientationEventListener.enable()
        }
        // Only the first resume starts this. A later one, such as the return from a permission
        // dialog, would ask again while a request waits, or replace the layout and mPreview.
        if (!mInitStarted) {
            mInitStarted = true
            // Already on the UI thread here, so runOnUiThread runs the block at once.
            runOnUiThread { tryInitCamera() }
        }
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Disabling uses the same permission condition as enabling in onResume.
        if (!hasStorageAndCameraPermissions()) {
            return
        }
        mOrientationEventListener.disable()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view's surface is destroyed only after onDestroy, when mPreview is gone, so the
        // camera is closed here.
        mPreview?.close()
        mPreview = null
    }

    private fun initVariables() {
        mLastHandledOrientation = 0
        // When the config asks to always use the back camera, the stored last-used camera is
        // overwritten with the back camera's id as a string.
        if (getAppConfig(this).alwaysOpenBackCamera) {
            getAppConfig(this).lastUsedCamera = getBackCameraId(this).toString()
        }
    }

    // Permission ids: 1 read storage, 2 write storage, 3 camera, 4 audio
    private fun tryInitCamera() = permission.handlePermission(this, 3) { camera ->
        if (camera) {
            // The camera permission is asked first, and write storage only after it is granted. A
            // denial at either step shows a toast and finishes the activity.
            permission.handlePermission(this, 2) { storage ->
                if (storage) {
                    initializeCamera()
                } else {
                    toast(this, R.string.no_storage_permissions)
                    finish()
                }
            }
        } else {
            toast(this, R.string.no_camera_permissions)
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The outcome is passed on to permission, whose handlePermission callbacks wait on it.
        permission.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    internal fun initializeCamera() {

        // The layout is replaced and a fresh mapper is made before any listener is attached, so
        // clicks and surface callbacks find it.
        setContentView(R.layout.activity_camera2)
        mPreview = CameraMapper(this)
        findViewById<ImageView>(R.id.settings).setOnClickListener {
            // Only VISIBLE counts as shown. GONE or INVISIBLE both switch the holder to VISIBLE.
            val visible = findViewById<LinearLayout>(R.id.btn_holder).visibility == View.VISIBLE
            if (visible) {
                findViewById<LinearLayout>(R.id.btn_holder).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.btn_holder).visibility = View.VISIBLE
            }
        }

        findViewById<TextView>(R.id.take_image).setOnClickListener {
            // Each tap asks for write then read storage (ids 2, then 1) before capturing. Denial
            // of either finishes the activity.
            permission.handlePermission(this, 2) { storage ->
                if (storage) {
                    permission.handlePermission(this, 1) {
                        if (it) {
                            mPreview?.captureImage()
                        } else {
                            toast(this, R.string.no_storage_permissions)
                            finish()
                        }
                    }
                } else {
                    toast(this, R.string.no_storage_permissions)
                    finish()
                }
            }
        }

        findViewById<TextView>(R.id.take_video).setOnClickListener {
            // Each tap asks for write storage, read storage and audio (2, 1, 4) in turn. The same
            // button stops recording when the mapper reports one, otherwise it starts one. Each
            // denial shows its own message and finishes.
            permission.handlePermission(this, 2) {
                if (it) {
                    permission.handlePermission(this, 1) {
                        if (it) {
                            permission.handlePermission(this, 4) {
                                if (it) {
                                    mPreview?.let { p ->
                                        if (p.isVideoRecording()) {
                                            p.captureVideoOver()
                                        } else {
                                            p.captureVideo()
                                        }
                                    }
                                } else {
                                    toast(this, "授予音频权限")
                                    finish()
                                }
                            }
                        } else {
                            toast(this, "文件读取权限")
                            finish()
                        }
                    }
                } else {
                    toast(this, "文件写入权限")
                    finish()
                }
            }
        }

        findViewById<TextView>(R.id.switch_camera).setOnClickListener {
            mPreview?.switchCamera()
        }

        findViewById<CameraTextureView>(R.id.surface_view).setSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

                Log.e("Camera2Activity", "Activity -> onSurfaceTextureSizeChanged  $width  $height")

                // The new size is handed to the mapper before open is called.
                mPreview?.setPreviewChange(surface, width, height)
                mPreview?.open()
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {

                Log.e("Camera2Activity", "Activity -> onSurfaceTextureDestroyed")

                mPreview?.close()
                // Returning true lets the TextureView release the SurfaceTexture after this
                // callback, and the camera has already been closed.
                return true
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {

                Log.e("Camera2Activity", "Activity -> onSurfaceTextureAvailable  $width  $height")

                // A new renderer group is built every time a surface becomes available. It is set
                // before the surface and size are passed to the mapper.
                mPreview?.setRenderer(GroupRenderer(resources).apply {
                    addRenderer(VignetteRenderer(resources))
                    addRenderer(SepiaRenderer(resources))
                })

                mPreview?.setCameraChange(surface, width, height)
            }
        })

    }

    /**
     * Only write storage (2) and camera (3) are checked. Read storage and audio are asked later,
     * at capture time.
     */
    private fun hasStorageAndCameraPermissions() = hasPermission(this, 2) && hasPermission(this, 3)

    private fun setupOrientationEventListener() {
        mOrientationEventListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                // The sensor can still report after the activity is destroyed, so the listener
                // turns itself off then.
                if (isDestroyed) {
                    mOrientationEventListener.disable()
                    return
                }

                // 0 portrait, 1 landscape left, 2 landscape right
                val currOrient = if (orientation in 75..134) {
                    2
                } else if (orientation in 225..289) {
                    1
                } else {
                    0
                }

                // Only a change of class updates mLastHandledOrientation. Class 1 maps to 90
                // degrees, 2 to -90 and portrait to 0.
                if (currOrient != mLastHandledOrientation) {
                    val degrees = when (currOrient) {
                        1 -> 90
                        2 -> -90
                        else -> 0
                    }
                    mLastHandledOrientation = currOrient
                }
            }
        }
    }

    fun setAspectRatio(width: Int, height: Int) {
        // Wrapped in runOnUiThread, so callers on other threads can set the ratio.
        runOnUiThread {
            findViewById<CameraTextureView>(R.id.surface_view).setAspectRatio(width, height)
            // Posting defers the log until the queued layout has a chance to run, so it compares
            // the requested ratio with the view's resulting width and height.
            findViewById<CameraTextureView>(R.id.surface_view)?.post {
                Log.e("Camera2Activity", "setAspectRatio $width  $height    " +
                        findViewById<CameraTextureView>(R.id.surface_view).width + "  " +
                        findViewById<CameraTextureView>(R.id.surface_view).height)
            }
        }
    }
}
