/*
 * Lets a user take a photo with the camera or pick one from the gallery, optionally crop it, and
 * hand the result to a callback. Each autoObtain call first makes a fresh pair of timestamped
 * cache paths, then either requests the missing runtime permissions or calls PhotoUtils straight
 * away. The host activity must forward onRequestPermissionsResult and onActivityResult here, so a
 * granted permission resumes the same step and each result code moves the flow on. Because this is
 * a singleton, the paths, Uris, crop flag and output size are shared by every caller and persist
 * between flows. Only one flow can be in progress at a time.
 */
package com.hospital.common.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import com.hospital.common.common.AppManager
import com.vise.log.ViseLog
import java.io.File
import java.util.Date

object ImageUtils {

    /**
     * Replaced by each autoObtain call with a cache path; onActivityResult reads it, so one of
     * those calls must come before any result is handled.
     */
    private var file = File("")
    /**
     * Holds the cropped image, using the same timestamp as file.
     */
    private var fileCrop = File("")

    /**
     * Permission request codes; onRequestPermissionsResult dispatches on these two values.
     */
    private const val CAMERA_PERMISSIONS_REQUEST_CODE = 0x03
    private const val STORAGE_PERMISSIONS_REQUEST_CODE = 0x04
    /**
     * Request codes passed to PhotoUtils and matched again in onActivityResult.
     */
    const val CODE_GALLERY_REQUEST = 0xa0
    const val CODE_CAMERA_REQUEST = 0xa1
    /**
     * Used only inside onActivityResult to chain the crop step to its own result.
     */
    private const val CODE_RESULT_REQUEST = 0xa2
    /**
     * Set just before the camera step; the CODE_CAMERA_REQUEST branch reads it back.
     */
    private var imageUri: Uri? = null
    private var cropImageUri: Uri? = null
    /**
     * Crop size, passed to cropImageUri both as the aspect ratio and as the output size.
     */
    private var outputX = 480
    private var outputY = 640
    /**
     * Stays set across flows until setCrop changes it.
     */
    private var isCrop = false
    /**
     * 自动获取相机权限
     */
    fun autoObtainCameraPermission(activity: Activity) {
        // Both names share one millisecond stamp, so now = 1000 gives photo1000.jpg and
        // crop_photo1000.jpg.
        val now = Date().time
        file = File(AppManager.appCacheDir + "/photo$now.jpg")
        fileCrop = File(AppManager.appCacheDir + "/crop_photo$now.jpg")
        // If either CAMERA or READ_EXTERNAL_STORAGE is missing, both are requested together.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The rationale check only logs; the request below is made either way.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.CAMERA
                )
            ) {
                //提示用户开通相机权限
                ViseLog.d("您已经拒绝过一次")
            }
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
                CAMERA_PERMISSIONS_REQUEST_CODE
            )//自定义的code
        } else {
            if (hasSdcard()) {
                // On Android N and later this is a FileProvider content Uri rather than a file
                // Uri.
                imageUri = fileToUri(activity, file)
                PhotoUtils.takePicture(activity, imageUri, CODE_CAMERA_REQUEST)
            } else {
                ViseLog.d("设备没有SD卡！")
            }
        }
    }

    /**
     * 请求权限后回调
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only grantResults[0] is checked, which is CAMERA, the first permission in the
            // request above.
            CAMERA_PERMISSIONS_REQUEST_CODE ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Continues with the file chosen by the earlier autoObtainCameraPermission
                    // call.
                    if (hasSdcard()) {
                        imageUri = fileToUri(activity, file)
                        PhotoUtils.takePicture(activity, imageUri, CODE_CAMERA_REQUEST)
                    } else {
                        ViseLog.d("设备没有SD卡！")
                    }
                } else {
                    ViseLog.d("请允许打开相机！！")
                }
            STORAGE_PERMISSIONS_REQUEST_CODE ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PhotoUtils.openPic(activity, CODE_GALLERY_REQUEST)
                } else {
                    ViseLog.d("请允许打操作SDCard！！")
                }
        }
    }
    /**
     *
     * 剪切配置
     */
    fun setOutXY(x: Int, y: Int): ImageUtils {
        // Returns the object so calls can chain, for example setOutXY(300, 300).setCrop(true).
        this.outputX = x
        this.outputY = y
        return this
    }
    /**
     *
     * 开启裁剪
     */
    fun setCrop(isCrop: Boolean): ImageUtils {
        this.isCrop = isCrop
        return this
    }

    /**
     * 活动结果
     */
    fun onActivityResult(
        activity: Activity, requestCode: Int, resultCode: Int, data: Intent?, callback: ((Bitmap, File, Uri)
        -> Unit)? = null
    ) {
        // Results other than RESULT_OK, and unknown request codes, are ignored.
        when (requestCode) {
            //执行相机程序
            CODE_CAMERA_REQUEST -> if (resultCode == Activity.RESULT_OK) {
                if (isCrop) {
                    // The crop target is a plain file Uri; the cropped image comes back under
                    // CODE_RESULT_REQUEST.
                    cropImageUri = Uri.fromFile(fileCrop)
                    PhotoUtils.cropImageUri(
                        activity, imageUri, cropImageUri, outputX,
                        outputY, outputX, outputY, CODE_RESULT_REQUEST
                    )
                } else {
                    if (callback != null) {
                        // Decoding is skipped entirely when there is no callback.
                        val bitmap = PhotoUtils.getBitmapFromUri(activity, imageUri, file, file.absolutePath)
                        if (bitmap != null) {
                            // imageUri was set before the camera step in this flow; the callback
                            // gets the photo file and that Uri.
                            callback(bitmap, this@ImageUtils.file, imageUri!!)
                        }
                    }
                }

            }
            //执行相册程序
            CODE_GALLERY_REQUEST -> if (resultCode == Activity.RESULT_OK) {
                        if (hasSdcard()) {
                            if (isCrop) {
                                cropImageUri = Uri.fromFile(fileCrop)
                                // The picked image's Uri comes from the returned Intent.
                                val uri = data?.data
                                PhotoUtils.cropImageUri(
                                    activity, uri, cropImageUri, outputX,
                                    outputY, outputX, outputY, CODE_RESULT_REQUEST
                                )
                            } else {
                                if (callback != null) {
                                    val uri = data?.data
                                    val bitmap = PhotoUtils.getBitmapFromUri(
                                        activity,
                                        uri,
                                        file,
                                        PhotoUtils.getPath(activity, uri)
                                    )
                                    if (bitmap != null) {
                                        // The callback receives the gallery's Uri but the File is
                                        // the empty timestamped path, not the picked image.
                                        callback(bitmap, this@ImageUtils.file, data?.data!!)
                                    }
                                }

                            }
                        } else {
                            ViseLog.d("设备没有SD卡！")
                        }
                    }
            //显示结果
            CODE_RESULT_REQUEST -> if (resultCode == Activity.RESULT_OK && callback != null) {
                val bitmap = PhotoUtils.getBitmapFromUri(activity, cropImageUri, fileCrop, fileCrop.absolutePath)
                if (bitmap != null) {
                    callback(bitmap, fileCrop, cropImageUri!!)
                }
            }
        }
    }


    /**
     * 自动获取读取存储权限权限
     */
    fun autoObtainStoragePermission(activity: Activity) {
        val now = Date().time
        file = File(AppManager.appCacheDir + "/photo$now.jpg")
        fileCrop = File(AppManager.appCacheDir + "/crop_photo$now.jpg")
        // The gallery flow checks only READ_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                STORAGE_PERMISSIONS_REQUEST_CODE
            )//自定义的code
        } else {
            PhotoUtils.openPic(activity, CODE_GALLERY_REQUEST)
        }
    }

    private fun fileToUri(context: Context, file: File): Uri {
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  //如果是7.0android
            // Needs a FileProvider registered under the authority packageName + ".provider";
            // getUriForFile throws otherwise.
            uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        } else {
            uri = Uri.fromFile(file)
        }
        return uri
    }

    /**
     * 判断是否有外部存储设备sdcard
     *
     * @return true | false
     */
    private fun hasSdcard(): Boolean {
        // Returns true only for MEDIA_MOUNTED, so read-only or removed storage counts as absent.
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }
}
