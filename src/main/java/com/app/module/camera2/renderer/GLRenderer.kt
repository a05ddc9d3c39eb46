/*
 * One step of the filter chain. create comes first, then sizeChanged, then any number of draws,
 * and finally destroy.
 */
package com.app.module.camera2.renderer

/**
 * 一个 GL 渲染步骤; 所有方法都在 DynamicProcessor 的 GL 线程上调用
 */
interface GLRenderer {

    /** Makes the GL objects, with the GL context current. */
    fun create()

    /** The size of the frames that draw() gets and gives. */
    fun sizeChanged(width: Int, height: Int)

    /** Draws the 2D texture and returns the texture that holds the result. */
    fun draw(texture: Int): Int

    fun destroy()
}
