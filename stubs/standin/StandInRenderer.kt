/*
 * Stand-in for Android's view renderer, which Robolectric has not got: the first time a TextureView
 * has a size, it gets a SurfaceTexture and its listener is told that it is available, as Android does
 * on the view's first draw. Later size changes and the release go through TextureView's own code.
 */
package standin

import android.graphics.SurfaceTexture
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector

@Implements(TextureView::class)
class StandInTextureView : ShadowTextureView() {

    @RealObject
    private lateinit var view: TextureView

    @Implementation
    protected fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        Reflector.reflector(ViewReflector::class.java, view).onSizeChanged(width, height, oldWidth, oldHeight)
        // This texture is made whether or not the view is hardware accelerated; Android's
        // TextureView gets one only when it is drawn on a hardware-accelerated canvas.
        if (view.surfaceTexture == null && width > 0 && height > 0) {
            view.post {
                if (view.surfaceTexture != null) return@post
                val surface = SurfaceTexture(false)
                surface.setDefaultBufferSize(view.width, view.height)
                ReflectionHelpers.setField(view, "mSurface", surface)
                view.surfaceTextureListener?.onSurfaceTextureAvailable(surface, view.width, view.height)
            }
        }
    }

    @ForType(TextureView::class)
    interface ViewReflector {
        @Direct
        fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int)
    }
}
