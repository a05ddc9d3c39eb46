/*
 * The base class for frame consumers. It holds the output size that subclasses draw or read at.
 * The default release has nothing to free.
 */
package com.app.module.camera2.core.observer

import com.app.module.camera2.core.EglCore

/**
 * 接收 DynamicProcessor 渲染好的帧; onFrame 与 release 都在 GL 线程上调用
 */
abstract class FrameObserver {

    /**
     * Both are 0 until setOutputSize is called.
     */
    protected var width = 0
    protected var height = 0

    fun setOutputSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /** A rendered frame: its 2D texture and its time in milliseconds, with the GL context current. */
    abstract fun onFrame(egl: EglCore, texture: Int, time: Long)

    /** The GL context is going: drops what was made in it. */
    open fun release(egl: EglCore) {
    }
}
