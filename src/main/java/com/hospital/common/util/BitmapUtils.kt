package com.hospital.common.util

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {
    /** Writes the bitmap as a JPEG; false when there is no bitmap. */
    fun saveBitmapAsJPG(bitmap: Bitmap?, file: File, quality: Int): Boolean {
        if (bitmap == null) return false
        file.parentFile?.mkdirs()
        return FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }
}
