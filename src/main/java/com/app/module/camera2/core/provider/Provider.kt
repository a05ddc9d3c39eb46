/*
 * The contract for a frame source. open yields the texture to sample, frame waits for content,
 * time and isLandscape describe each frame, and close ends the source.
 */
package com.app.module.camera2.core.provider

/**
 * 帧的来源: DynamicProcessor 在 GL 线程上打开它, 每帧等待 frame()
 */
interface Provider {

    /** Opens the source on the GL thread and returns the texture it fills. */
    fun open(): TextureBean

    fun close()

    /** Waits for the next frame. */
    fun frame(): Boolean

    /** The current frame's time, in milliseconds. */
    fun time(): Long

    /** Whether the frames keep the texture's own width and height on screen. */
    fun isLandscape(): Boolean
}
