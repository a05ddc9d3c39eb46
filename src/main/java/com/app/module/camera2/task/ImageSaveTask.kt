/*
 * Saves one raw ARGB_8888 frame as a JPEG on a background thread and passes its path to the main
 * thread. doInBackground wraps the bytes in a bitmap sized by the constructor's width and height,
 * mirrors it for the front camera, and compresses it into the file given by
 * FileUtils.getPath(true). It returns that file's absolute path, or null on failure, and
 * onPostExecute logs any non-null path.
 */
package com.app.module.camera2.task

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.AsyncTask
import android.os.Build
import android.util.Log
import com.app.module.camera2.utils.FileUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer

class ImageSaveTask(val width: Int, val height: Int, val isUsingFrontCamera: Boolean) : AsyncTask<ByteArray, Void, String>() {

    @TargetApi(Build.VERSION_CODES.N)
    override fun doInBackground(vararg params: ByteArray): String? {
        var fos: OutputStream? = null

        try {
            val data = params[0]
            Log.e("ImageSaveTask", "111 " + data.size)

            val photoFile = File(FileUtils.getPath(true))
            if (!photoFile.exists()) {
                photoFile.createNewFile()
            }
            fos = FileOutputStream(photoFile)

            var image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The buffer must hold at least width*height*4 bytes, so a 640x480 frame needs
            // 1,228,800 bytes.
            image.copyPixelsFromBuffer(ByteBuffer.wrap(data))

            if (isUsingFrontCamera) {
                // Mirror front camera frames
                val matrix = Matrix()
                val isPortrait = image.width < image.height
                // A portrait frame such as 480x640 gets preScale(-1, 1), a horizontal flip, while
                // a landscape frame gets preScale(1, -1), a vertical flip.
                matrix.preScale(if (isPortrait) -1f else 1f, if (isPortrait) 1f else -1f)

                try {
                    // If this runs out of memory, the unmirrored bitmap is kept and saved.
                    image = Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, false)
                } catch (e: OutOfMemoryError) {
                    Log.e("ImageSaveTask", " 1 " + e.localizedMessage)
                }
            }

            try {
                // A write that fails or returns false leaves no partial file and no path.
                if (!image.compress(Bitmap.CompressFormat.JPEG, 80, fos)) {
                    photoFile.delete()
                    return null
                }
            } catch (e: Exception) {
                Log.e("ImageSaveTask", " 2 " + e.localizedMessage)
                photoFile.delete()
                return null
            }



            return photoFile.absolutePath
        } catch (e: FileNotFoundException) {
            Log.e("ImageSaveTask", " 3 " + e.localizedMessage)
            return null
        } finally {
            // The stream is closed on every exit once it has been opened.
            fos?.close()
        }
    }

    /**
     * Returns the input itself for 0 degrees, otherwise a new filtered rotated copy, or null when
     * memory runs out.
     */
    private fun rotate(bitmap: Bitmap, degree: Int): Bitmap? {
        if (degree == 0) return bitmap
        val w = bitmap.width
        val h = bitmap.height

        val mtx = Matrix()
        mtx.setRotate(degree.toFloat())

        try {
            return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
        } catch (e: OutOfMemoryError) {
            Log.e("ImageSaveTask", "ImageSaveTask rotate " + e.localizedMessage)
            return null
        } //out of memory error
    }

    override fun onPostExecute(path: String?) {
        super.onPostExecute(path)
        if (path != null){
            Log.e("ImageSaveTask", " onPostExecute " + path)
        }
    }


}
