/*
 * Builds a Camera2Activity under Robolectric and constructs CameraProviders against it, each given
 * a view size through setOutputSize. It then reads each provider's private choices by reflection:
 * the camera id stored in appConfig, mPreviewSize and getFrameRange. Camera characteristics are
 * changed through Robolectric's shadows before the provider they concern is built. The last test
 * runs open and close on other threads and pumps the main looper, where the failure toasts appear.
 */
package com.app.module.camera2.core.provider

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Range
import android.util.Size
import com.app.module.camera.R
import com.app.module.camera.extensions.appConfig
import com.app.module.camera2.ui.Camera2Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.callInstanceMethod
import org.robolectric.util.ReflectionHelpers.getField
import standin.Host
import standin.StandInApp

/** CameraProvider's choices when its outputs are set up; the display is 320x470, the sensors turned 90 degrees. */
@RunWith(RobolectricTestRunner::class)
class CameraProviderTest {

    private lateinit var activity: Camera2Activity

    private val manager get() = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    @Before
    fun setUp() {
        // Only create() runs, so the activity goes no further in its lifecycle; the layout is then
        // set here so that its views exist for the providers.
        activity = Robolectric.buildActivity(Camera2Activity::class.java).create().get()
        activity.setContentView(R.layout.activity_camera2)
    }

    private fun provider(width: Int, height: Int) = CameraProvider(activity, true).apply { setOutputSize(width, height) }

    /** The preview size chosen for a view, with only a back camera of these JPEG and preview sizes. */
    private fun previewSize(jpeg: Size, viewWidth: Int, viewHeight: Int, vararg sizes: Size): Size {
        // Every camera is removed first, so camera 0, added next, is the only one the provider can
        // pick.
        manager.cameraIdList.forEach { Shadow.extract<ShadowCameraManager>(manager).removeCamera(it) }
        StandInApp.addCamera(activity, "0", CameraCharacteristics.LENS_FACING_BACK, 90, jpeg, *sizes)
        return getField(provider(viewWidth, viewHeight), "mPreviewSize")
    }

    @Test
    fun cameraIsChosenByFacing() {
        // With no choice stored, camera 0, the back one, is picked; a stored 1 is kept;
        // alwaysOpenBackCamera overrides the stored 1 and gives 0 again.
        provider(320, 470)
        assertEquals("0", activity.appConfig.lastUsedCamera)
        activity.appConfig.lastUsedCamera = "1"
        provider(320, 470)
        assertEquals("1", activity.appConfig.lastUsedCamera)
        activity.appConfig.alwaysOpenBackCamera = true
        provider(320, 470)
        assertEquals("0", activity.appConfig.lastUsedCamera)
    }

    @Test
    fun previewSizePrefersTheJpegRatioThenCoveringTheView() {
        // Traced for a 100x200 view: turned with the sensor, it is 200x100; both 4:3 sizes,
        // 400x300 and 288x216, cover it, so the smaller, 288x216, wins.
        val sizes = arrayOf(Size(400, 300), Size(288, 216), Size(464, 261), Size(320, 180))
        // 4:3 like the JPEG: the smallest that covers the view, else the largest
        assertEquals(Size(288, 216), previewSize(Size(4000, 3000), 100, 200, *sizes))
        // A 320x470 view turns to 470x320; no 4:3 size is that large, so the largest, 400x300, is
        // taken.
        assertEquals(Size(400, 300), previewSize(Size(4000, 3000), 320, 470, *sizes))
        // no size of the JPEG's ratio: the same two steps over the others
        assertEquals(Size(320, 180), previewSize(Size(1000, 1000), 100, 200, *sizes))
        // With no square size, the 16:9 pair is used: 320x180 covers 200x100, while for 470x320
        // neither covers, so the larger, 464x261, is taken.
        assertEquals(Size(464, 261), previewSize(Size(1000, 1000), 320, 470, *sizes))
        // none within the display: the JPEG size
        assertEquals(Size(4000, 3000), previewSize(Size(4000, 3000), 320, 470, Size(640, 480)))
    }

    @Test
    fun fpsRangeIsTheWidestWithTheHigherLowerBound() {
        Shadow.extract<ShadowCameraCharacteristics>(manager.getCameraCharacteristics("0")).set(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                arrayOf(Range(10, 30), Range(15, 35), Range(30, 30), Range(20, 25)))
        // The widths are 20, 20, 0 and 5; 10-30 and 15-35 tie at 20, and the higher lower bound
        // makes 15-35 the answer.
        assertEquals(Range(15, 35), callInstanceMethod<Range<Int>>(provider(320, 470), "getFrameRange"))
    }

    @Test
    fun failedOpensAreShownAndTheCameraStillCloses() {
        // The camera is gone by the time the GL thread opens it.
        val gone = provider(320, 470)
        Shadow.extract<ShadowCameraManager>(manager).removeCamera("0")
        Thread { gone.open() }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Open camera"))
        // Close runs on its own thread with a five-second limit, so a close that blocks after the
        // failed open fails the assertion instead of hanging the test.
        val closing = Thread { gone.close() }.apply { start(); join(5000) }
        assertFalse(closing.isAlive)

        // A camera with no fps range to ask for opens, but its preview cannot start.
        Shadow.extract<ShadowCameraCharacteristics>(manager.getCameraCharacteristics("1")).set(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf<Range<Int>>())
        activity.appConfig.lastUsedCamera = "1"
        val noFps = provider(320, 470)
        Thread { noFps.open() }.apply { start(); join() }
        Host.runUntil("the failed preview") { ShadowToast.getTextOfLatestToast().startsWith("Set repeating request") }
        noFps.close()
    }
}
