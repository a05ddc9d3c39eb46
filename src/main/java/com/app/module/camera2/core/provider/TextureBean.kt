/*
 * Holds the texture id a source fills, the SurfaceTexture feeding it, and the frame size.
 */
package com.app.module.camera2.core.provider

import android.graphics.SurfaceTexture
import android.util.Size

class TextureBean(val textureId: Int, val surfaceTexture: SurfaceTexture, val size: Size)
