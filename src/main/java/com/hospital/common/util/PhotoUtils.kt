package com.hospital.common.util

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/** The camera, gallery and crop requests ImageUtils makes, and reading their results. */
object PhotoUtils {
    fun takePicture(activity: Activity, imageUri: Uri?, requestCode: Int) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.startActivityForResult(intent, requestCode)
    }

    fun openPic(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), requestCode)
    }

    fun cropImageUri(activity: Activity, orgUri: Uri?, desUri: Uri?, aspectX: Int, aspectY: Int, width: Int, height: Int, requestCode: Int) {
        val intent = Intent("com.android.camera.action.CROP")
            .setDataAndType(orgUri, "image/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra("crop", "true")
            .putExtra("aspectX", aspectX)
            .putExtra("aspectY", aspectY)
            .putExtra("outputX", width)
            .putExtra("outputY", height)
            .putExtra("scale", true)
            .putExtra("return-data", false)
            .putExtra(MediaStore.EXTRA_OUTPUT, desUri)
            .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Decodes the picture behind uri. When it is not already the file (path names another place),
     * it is also written to the file, which the caller then uploads.
     */
    fun getBitmapFromUri(activity: Activity, uri: Uri?, file: File, path: String?): Bitmap? {
        if (uri == null) return null
        val bitmap = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        if (path != file.absolutePath) BitmapUtils.saveBitmapAsJPG(bitmap, file, 100)
        return bitmap
    }

    /** The file path behind a file: or media content: uri. */
    fun getPath(activity: Activity, uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == "file") return uri.path
        return activity.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }
}
