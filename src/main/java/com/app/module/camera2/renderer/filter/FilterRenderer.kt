/*
 * A full-screen quad pass. It compiles the shared vertex shader with a given fragment shader,
 * draws an input texture into its own RGBA texture through a frame buffer, and returns that
 * texture. The target parameter picks the input binding: 2D by default, external OES for camera
 * input. drawTo can also be used alone to draw into whatever is bound, such as a window surface.
 */
package com.app.module.camera2.renderer.filter

import android.content.res.Resources
import android.opengl.GLES20
import android.opengl.Matrix
import com.app.module.camera2.renderer.GLRenderer
import com.app.module.camera2.utils.TextureUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * 用一个片元着色器把纹理画进自己的帧缓冲
 */
open class FilterRenderer(private val fragmentShader: String, private val target: Int = GLES20.GL_TEXTURE_2D) : GLRenderer {

    /** Transform of the texture coordinates, identity unless set. */
    val matrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /**
     * The program is 0 until create and again after destroy.
     */
    private var program = 0
    private val frameBuffer = IntArray(1)
    /**
     * The output texture attached to the frame buffer. 0 means none exists yet.
     */
    private var texture = 0
    private var width = 0
    private var height = 0

    /**
     * Each shader is compiled and attached, then flagged for deletion. It stays alive while it is
     * attached to the program.
     */
    override fun create() {
        program = GLES20.glCreateProgram()
        for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to VERTEX, GLES20.GL_FRAGMENT_SHADER to fragmentShader)) {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            GLES20.glAttachShader(program, shader)
            GLES20.glDeleteShader(shader)
        }
        GLES20.glLinkProgram(program)
    }

    /**
     * The old frame buffer and texture are dropped first, so a resize does not leak them. draw
     * needs this call first; before it, the frame buffer id and the texture are both 0.
     */
    override fun sizeChanged(width: Int, height: Int) {
        deleteFrameBuffer()
        this.width = width
        this.height = height
        texture = TextureUtils.createTextureID(false)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // A null pointer allocates width x height RGBA storage with no content.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glGenFramebuffers(1, frameBuffer, 0)
        bind()
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /**
     * The output texture is returned, so the next renderer in a chain reads this one's result.
     */
    override fun draw(texture: Int): Int {
        bind()
        drawTo(texture, width, height)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return this.texture
    }

    /** Binds this renderer's frame buffer. */
    fun bind() = GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0])

    /** Draws the texture over the whole of what is bound. */
    fun drawTo(texture: Int, width: Int, height: Int) {
        // Attribute and uniform locations are looked up on every call.
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(program)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val coord = GLES20.glGetAttribLocation(program, "aCoord")
        GLES20.glEnableVertexAttribArray(position)
        // The four positions form a triangle strip covering clip space from -1 to 1. For example,
        // (-1,-1) takes texture coordinate (0,0) and (1,1) takes (1,1).
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, POSITION)
        GLES20.glEnableVertexAttribArray(coord)
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, COORD)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, texture)
        // The sampler reads texture unit 0, which was just made active.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(coord)
        GLES20.glBindTexture(target, 0)
    }

    override fun destroy() {
        deleteFrameBuffer()
        GLES20.glDeleteProgram(program)
        program = 0
    }

    /**
     * The texture == 0 guard makes repeated calls, or calls before sizeChanged, do nothing.
     */
    private fun deleteFrameBuffer() {
        if (texture == 0) return
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0)
        GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        texture = 0
    }

    companion object {
        /**
         * The texture coordinate is extended to (s, t, 0, 1) and multiplied by uMatrix. Only its
         * xy part reaches the fragment shader.
         */
        const val VERTEX = "attribute vec4 aPosition;\nattribute vec4 aCoord;\nuniform mat4 uMatrix;\nvarying vec2 vCoord;\n" +
                "void main() {\n    gl_Position = aPosition;\n    vCoord = (uMatrix * aCoord).xy;\n}\n"

        /** Copies a 2D texture. */
        const val COPY = "precision mediump float;\nvarying vec2 vCoord;\nuniform sampler2D uTexture;\n" +
                "void main() {\n    gl_FragColor = texture2D(uTexture, vCoord);\n}\n"

        /** Copies a camera's external texture. */
        const val OES = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vCoord;\n" +
                "uniform samplerExternalOES uTexture;\nvoid main() {\n    gl_FragColor = texture2D(uTexture, vCoord);\n}\n"

        private val POSITION = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        private val COORD = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

        /**
         * The buffer is direct and in native byte order, at 4 bytes per float, so 8 floats take 32
         * bytes. Its position is reset to 0 so GL reads from the start.
         */
        private fun floats(vararg values: Float): FloatBuffer = ByteBuffer.allocateDirect(values.size * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(values).apply { position(0) }

        /** The text of a shader kept as a raw resource. */
        fun readShader(resources: Resources, id: Int) = resources.openRawResource(id).bufferedReader().use { it.readText() }
    }
}
