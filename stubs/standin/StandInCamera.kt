/*
 * Stand-in for the camera device, which Robolectric has no frames for: StandInApp registers a back
 * and a front camera with the characteristics that CameraProvider reads, and StandInCaptureSession
 * delivers a completed capture to a repeating request every frame time while its session is open.
 */
package standin

import android.app.Application
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import android.util.Range
import android.util.Size
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder

class StandInApp : Application() {
    override fun onCreate() {
        super.onCreate()
        addCamera(this, "0", CameraCharacteristics.LENS_FACING_BACK, 90, Size(4000, 3000),
                Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240))
        addCamera(this, "1", CameraCharacteristics.LENS_FACING_FRONT, 270, Size(1920, 1080),
                Size(1280, 720), Size(640, 480), Size(320, 180), Size(176, 144))
    }

    companion object {
        /** A camera whose preview and video sizes are the given ones, and whose one JPEG size is given. */
        fun addCamera(context: Context, id: String, facing: Int, orientation: Int, jpeg: Size, vararg sizes: Size) {
            val map = StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21, jpeg)
            sizes.forEach { map.addOutputSize(it) }
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
                set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
                set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
            }
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            Shadow.extract<ShadowCameraManager>(manager).addCamera(id, characteristics)
        }
    }
}

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class StandInCaptureSession : ShadowCameraCaptureSessionImpl() {

    @RealObject
    private lateinit var session: CameraCaptureSessionImpl

    @Volatile
    private var closed = false

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        val result = TotalCaptureResultBuilder.newBuilder().build()
        Thread {
            // Only onCaptureCompleted is delivered, with an empty result and no onCaptureStarted
            // first, unlike Android; a null handler fails here, where Android would use the
            // calling thread's looper.
            while (!closed && handler!!.post { if (!closed) callback?.onCaptureCompleted(session, request, result) }) {
                Thread.sleep(FRAME_MS)
            }
        }.apply { isDaemon = true }.start()
        return 1
    }

    @Implementation
    override fun close() {
        closed = true
        super.close()
    }

    companion object {
        const val FRAME_MS = 33L
    }
}
