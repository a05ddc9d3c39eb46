/*
 * Robolectric tests for Camera2Activity. They launch through Host, answer permission requests in
 * order, and wait on background work with Host.runUntil. Private fields of the preview are read by
 * reflection to reach the processor, the filter chain, the previewer and the video capturer. A
 * Frames observer added to the processor shows that frames keep flowing. Each test drives the
 * screen with view clicks.
 */
package com.app.module.camera2

import android.Manifest
import android.view.View
import android.view.ViewGroup
import com.app.module.camera.R
import com.app.module.camera.extensions.appConfig
import com.app.module.camera2.core.DynamicProcessor
import com.app.module.camera2.core.EglCore
import com.app.module.camera2.core.observer.FrameObserver
import com.app.module.camera2.renderer.filter.func.SepiaRenderer
import com.app.module.camera2.renderer.filter.func.VignetteRenderer
import com.app.module.camera2.renderer.group.GroupRenderer
import com.app.module.camera2.ui.Camera2Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.getField
import standin.Host
import java.io.File
import javax.imageio.ImageIO

/** The screen's jobs, run from the launch with the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class Camera2ActivityTest {

    /**
     * Each launch replaces the controller, so activity always refers to the latest launch.
     */
    private lateinit var controller: ActivityController<Camera2Activity>
    private val activity get() = controller.get()

    /** Counts the frames that the processor hands on, and keeps the last one's texture. */
    private class Frames : FrameObserver() {
        @Volatile var count = 0
        @Volatile var texture = 0
        override fun onFrame(egl: EglCore, texture: Int, time: Long) {
            this.texture = texture
            count++
        }
    }

    private val frames = Frames()

    /**
     * Each given answer goes to Host.answer in order. For example, launch(true, true) grants the
     * first two requests.
     */
    private fun launch(vararg answers: Boolean) {
        controller = Host.launch()
        answers.forEach { Host.answer(activity, it) }
    }

    /** Launches with the camera and storage granted, and waits for frames to flow. */
    private fun openScreen() {
        launch(true, true)
        Host.runUntil("the surface") { activity.mPreview?.isScreenShowing() == true }
        // The observer is added only once the surface shows, through the preview's private
        // processor field.
        getField<DynamicProcessor>(activity.mPreview, "processor").addObserver(frames)
        waitFrames()
    }

    private fun waitFrames() {
        val seen = frames.count
        // The wait ends after at least three frames more than the count at the call.
        Host.runUntil("frames") { frames.count > seen + 2 }
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun assertDeniedWith(text: String) {
        assertEquals(text, ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    /**
     * This skips activities that are already destroyed, since a test may close one itself before
     * launching again.
     */
    @After
    fun close() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    @Test
    fun screenOpensOnlyWithCameraAndStorage() {
        launch()
        val request = shadowOf(activity).lastRequestedPermission
        // Request code 3 is the CAMERA id in Permission, so camera is asked for first.
        assertEquals(3, request.requestCode)
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // The permission dialog pauses and resumes the screen: nothing is asked again.
        controller.pause().resume()
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        Host.answer(activity, false)
        assertDeniedWith(activity.getString(R.string.no_camera_permissions))

        close()
        // With camera granted, storage is asked through WRITE_EXTERNAL_STORAGE. Refusing it
        // finishes the screen before any preview is made.
        launch(true)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        Host.answer(activity, false)
        assertDeniedWith(activity.getString(R.string.no_storage_permissions))
        assertEquals(null, activity.mPreview)

        close()
        // With only the camera answered, the buttons and the preview still exist. A pause and
        // resume keeps the same preview object.
        launch(true)
        assertNotNull(activity.findViewById(R.id.btn_holder))
        val preview = activity.mPreview
        assertNotNull(preview)
        controller.pause().resume()
        assertSame(preview, activity.mPreview)
    }

    @Test
    fun settingsTogglesTheButtons() {
        // Each click on settings flips btn_holder between GONE and VISIBLE.
        launch(true, true)
        val holder = activity.findViewById<View>(R.id.btn_holder)
        click(R.id.settings)
        assertEquals(View.GONE, holder.visibility)
        click(R.id.settings)
        assertEquals(View.VISIBLE, holder.visibility)
    }

    @Test
    fun previewRunsThroughVignetteThenSepiaAndStopsWithTheSurface() {
        openScreen()
        // The processor's renderer is expected to be a GroupRenderer holding vignette and then
        // sepia.
        val group = getField<GroupRenderer>(getField(activity.mPreview, "processor"), "renderer")
        val chain = getField<List<Any>>(group, "renderers")
        assertEquals(listOf(VignetteRenderer::class, SepiaRenderer::class), chain.map { it::class })
        // Every frame handed on is the last filter's output.
        assertEquals(getField<Int>(chain[1], "texture"), frames.texture)
        // The previewer draws on the screen's Surface.
        Host.runUntil("the previewer's surface") { getField<Any?>(getField(activity.mPreview, "previewer"), "target") != null }

        // Removing the view is expected to stop every thread with one of these names.
        val view = activity.findViewById<View>(R.id.surface_view)
        (view.parent as ViewGroup).removeView(view)
        val names = setOf("DynamicProcessor", "SimpleCameraBackground")
        assertTrue(Thread.getAllStackTraces().keys.none { it.name in names && it.isAlive })
    }

    @Test
    fun takeImageSavesTheNextFrameAsJpeg() {
        openScreen()
        click(R.id.take_image)
        Host.answer(activity, true)
        // The saved path is parsed from the ImageSaveTask log line that contains onPostExecute.
        Host.runUntil("the saved picture") { ShadowLog.getLogsForTag("ImageSaveTask").any { "onPostExecute" in it.msg } }
        val path = ShadowLog.getLogsForTag("ImageSaveTask").last().msg.substringAfter("onPostExecute ")
        // The file's grandparent folder is Pictures, matching FileUtils' Pictures/Camera2 layout.
        assertTrue(path, path.endsWith(".jpg") && File(path).parentFile!!.parentFile!!.name == "Pictures")
        val image = ImageIO.read(File(path))
        val view = activity.findViewById<View>(R.id.surface_view)
        // The JPEG has the surface view's size, which is used as the output size.
        assertEquals(listOf(view.width, view.height), listOf(image.width, image.height))

        // With read storage denied and the request refused, taking an image ends with the storage
        // toast and a finishing screen.
        shadowOf(activity.application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(R.id.take_image)
        Host.answer(activity, false)
        assertDeniedWith(activity.getString(R.string.no_storage_permissions))
    }

    @Test
    fun takeVideoStartsThenStopsRecordingTheFrames() {
        openScreen()
        click(R.id.take_video)
        // The two requests raised by take_video are both granted.
        Host.answer(activity, true)
        Host.answer(activity, true)
        val mapper = activity.mPreview!!
        assertTrue(mapper.isVideoRecording())
        val video = getField<Any>(mapper, "videoCapture")
        // The shadow of the capturer's private recorder exposes its state, output path and video
        // size.
        val recorder = shadowOf(getField<android.media.MediaRecorder>(video, "recorder"))
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        assertTrue(recorder.outputPath.endsWith(".mp4"))
        val view = activity.findViewById<View>(R.id.surface_view)
        assertEquals(listOf(view.width, view.height), listOf(recorder.videoWidth, recorder.videoHeight))
        // This waits until the capturer has built its EGL surface on the recorder's Surface.
        Host.runUntil("frames drawn to the recorder") { getField<Any?>(video, "target") != null }

        click(R.id.take_video)
        // The second click stops recording and releases the recorder.
        assertFalse(mapper.isVideoRecording())
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)

        // With audio denied, the next recording attempt ends with the audio toast and a finishing
        // screen.
        shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        click(R.id.take_video)
        Host.answer(activity, false)
        assertDeniedWith("授予音频权限")
    }

    @Test
    fun switchCameraReopensTheOtherOne() {
        openScreen()
        // In this test setup the back camera's id is "0" and the other camera is "1". Each switch
        // must store the new id and keep frames flowing.
        assertEquals("0", activity.appConfig.lastUsedCamera)
        click(R.id.switch_camera)
        Host.runUntil("the front camera") { activity.appConfig.lastUsedCamera == "1" }
        waitFrames()
        click(R.id.switch_camera)
        Host.runUntil("the back camera") { activity.appConfig.lastUsedCamera == "0" }
        waitFrames()
    }
}
