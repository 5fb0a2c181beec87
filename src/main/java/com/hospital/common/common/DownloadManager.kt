/*
 * Downloads remote files into a "yingkang" folder on external storage, or decodes base64 payloads
 * into the app cache, then opens them with the QbSdk file reader. init must run before
 * downloadAndOpen, because eload is lateinit and reading it earlier throws
 * UninitializedPropertyAccessException. downloadAndOpen reports through its callback with status
 * codes rather than percentages: 0 for a URL with no file name, 101 when an already-saved file is
 * opened, and 100 after a fresh download is opened. The reader's ValueCallback delivers the last
 * two codes.
 */
package com.hospital.common.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64

import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.ValueCallback
import com.vise.log.ViseLog

import eason.linyuzai.download.ELoad
import eason.linyuzai.download.task.DownloadTask

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

object DownloadManager {
    private val path: String = Environment.getExternalStorageDirectory().absolutePath + "/yingkang"

    fun init(context: Context) {
        eload = ELoad.Builder(context).build()
    }

    private lateinit var eload: ELoad

    /**
     * Every call writes to the same cache file, temp.pdf, and replaces what it held before. If
     * decoding or writing throws, the error is logged and the method returns without opening
     * anything.
     */
    fun openBase64File(activity: Activity, data: String) {
        val file = AppManager.appCacheDir + "/file"
        File(file).mkdirs()
        val outputfile = File(file, "temp.pdf")
        if (!outputfile.exists()) {
            outputfile.createNewFile()
        }
        var output: BufferedOutputStream? = null
        try {
            output = BufferedOutputStream(FileOutputStream(outputfile))
            output.write(Base64.decode(data, Base64.DEFAULT))
            output.flush()
        } catch (e: Exception) {
            ViseLog.d(e.message)
            return
        } finally {
            output?.close()
        }
        // Reached only when decoding and writing succeeded.
        QbSdk.openFileReader(
            activity,
            outputfile.absolutePath,
            null,
            ValueCallback {
            })
    }

    fun downloadAndOpen(activity: Activity, url: String, callback: (progress: Int) -> Unit) {
        // The name is the text after the last "/". For example, ".../docs/a.pdf" gives "a.pdf",
        // while a URL ending in "/" gives "" and hits the early return.
        val filename = url.split("/").last()
        if (filename.isEmpty()) {
            callback(0)
            return
        }
        val file = File(path + "/" + filename)
        // A file already saved under that name is opened without downloading it again. Its
        // contents are not compared with the remote file.
        if (file.exists()) {
            QbSdk.openFileReader(activity, file.absolutePath, null, ValueCallback {
                callback(101)
            })
            return
        }
        eload.url(url)
            .filepath(path)
            .filename(filename)
            .downloadListener(object : DownloadTask.DownloadListener {
                override fun onDownloadComplete(task: DownloadTask?) {
                    // Posts the reader launch, task recycling and media scan to the activity's UI
                    // thread.
                    activity.runOnUiThread {
                        QbSdk.openFileReader(activity, file.absolutePath, null, ValueCallback {
                            callback(100)
                        })
                        task?.recycle()
                        // Asks the media scanner to index the new file so other apps can see it.
                        activity.sendBroadcast(
                            Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(file)
                            )
                        );
                    }
                }

                override fun onDownloadContentLengthRead(task: DownloadTask?, contentLength: Long) {
                }

                override fun onDownloadBytesRead(task: DownloadTask, bytesLength: Long) {

                }
            }).create().start()
    }
}
