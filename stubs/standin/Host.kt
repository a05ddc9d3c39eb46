/*
 * The host's side of a run on Robolectric: launches Camera2Activity, answers its permission
 * requests as its user would, and runs the main looper while the app's own threads work.
 */
package standin

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.app.module.camera2.ui.Camera2Activity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

object Host {

    fun launch(): ActivityController<Camera2Activity> = Robolectric.buildActivity(Camera2Activity::class.java).setup()

    /** Answers the permission request that waits, granting or denying what it asks for. */
    fun answer(activity: Camera2Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission gets the same answer here, and a denial grants nothing and
        // revokes nothing; Android's own permission screen can answer each permission of a request
        // separately.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // As Android does when its permission screen returns.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Intent::class.java, data))
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    fun runUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }
}
