/*
 * Feeds ImageSaveTask an opaque 32x64 RGBA buffer that is green in its left 16 columns, with the
 * third argument true, and decodes the saved file with ImageIO to check that the green has moved
 * to the right half.
 */
package com.app.module.camera2.task

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageSaveTaskTest {

    @Test
    fun frontCameraPicturesAreMirrored() {
        val width = 32
        val height = 64
        // RGBA rows: the left half green, the right half black
        val pixels = ByteArray(width * height * 4) { i ->
            if (i % 4 == 3 || i % 4 == 1 && i / 4 % width < width / 2) -1 else 0
        }
        val image = ImageIO.read(File(ImageSaveTask(width, height, true).execute(pixels).get()))
        val green = { x: Int -> image.getRGB(x, height / 2) shr 8 and 0xff }
        // Column 4 lies in the left half and column 27 in the right.
        assertTrue("mirrored", green(4) < 50 && green(width - 5) > 200)
    }
}
