/*
 * The app's start on Robolectric as Android's host (`mvn -q test -Dtest=Camera2Start`): launches
 * Camera2Activity with the stand-ins of this folder, grants what it asks for, runs the filtered
 * preview, takes a picture, switches the camera, and closes the screen.
 */
package standin

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Environment
import android.widget.TextView
import com.app.module.camera.R
import com.app.module.camera.extensions.appConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Camera2Start {

    @Test
    fun start() {
        val controller = Host.launch()
        val activity = controller.get()
        Host.answer(activity, true)
        Host.answer(activity, true)
        val view = activity.findViewById<android.view.View>(R.id.surface_view)
        Host.runUntil("the preview") { activity.mPreview?.isScreenShowing() == true }
        val facing = { (activity.getSystemService(CameraManager::class.java)).getCameraCharacteristics(activity.appConfig.lastUsedCamera)
                .get(CameraCharacteristics.LENS_FACING).let { if (it == CameraCharacteristics.LENS_FACING_FRONT) "front" else "back" } }
        println("Preview running: ${facing()} camera, view ${view.width}x${view.height}")
        val pictures = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera2")
        activity.findViewById<TextView>(R.id.take_image).performClick()
        Host.answer(activity, true)
        Host.runUntil("the picture") { ShadowLog.getLogsForTag("ImageSaveTask").any { "onPostExecute" in it.msg } }
        pictures.listFiles()!!.forEach { println("Picture saved: $it (${it.length()} bytes)") }
        activity.findViewById<TextView>(R.id.switch_camera).performClick()
        Host.runUntil("the front camera's preview") { facing() == "front" && view.height == 470 }
        println("Switched: ${facing()} camera, view ${view.width}x${view.height}")
        controller.pause().stop().destroy()
        println("Closed")
    }
}
