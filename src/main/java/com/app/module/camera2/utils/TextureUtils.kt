/*
 * Creates textures with linear filtering and edge clamping. Each one is left unbound, so callers
 * bind it for the target they need.
 */
package com.app.module.camera2.utils

import android.opengl.GLES11Ext
import android.opengl.GLES20

object TextureUtils {

    /** A new texture, external (OES) for a camera's SurfaceTexture, else 2D. */
    fun createTextureID(oes: Boolean): Int {
        val target = if (oes) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(target, textures[0])
        // Linear filtering without mipmaps keeps the texture complete, so it can be sampled
        // without any mipmap levels.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glBindTexture(target, 0)
        return textures[0]
    }
}
