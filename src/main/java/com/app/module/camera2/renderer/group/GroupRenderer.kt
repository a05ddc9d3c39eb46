/*
 * Chains renderers in the order they were added. create, sizeChanged and destroy reach every
 * renderer.
 */
package com.app.module.camera2.renderer.group

import android.content.res.Resources
import com.app.module.camera2.renderer.GLRenderer

/**
 * 按添加顺序依次渲染, 每个渲染器的输出是下一个的输入
 */
class GroupRenderer(@Suppress("UNUSED_PARAMETER") resources: Resources) : GLRenderer {

    private val renderers = ArrayList<GLRenderer>()

    fun addRenderer(renderer: GLRenderer) {
        renderers.add(renderer)
    }

    override fun create() = renderers.forEach { it.create() }

    override fun sizeChanged(width: Int, height: Int) = renderers.forEach { it.sizeChanged(width, height) }

    /**
     * With [A, B] this returns B.draw(A.draw(texture)). With no renderers, the input texture comes
     * back unchanged.
     */
    override fun draw(texture: Int) = renderers.fold(texture) { input, renderer -> renderer.draw(input) }

    override fun destroy() = renderers.forEach { it.destroy() }
}
