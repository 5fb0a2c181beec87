/*
 * Clears and measures the app's cache folders, walking each folder tree recursively.
 */
package com.hospital.common.util

import android.content.Context
import java.io.File

/** The app's cache: its internal and external cache folders. */
object CacheUtil {
    /**
     * externalCacheDir can be null, for example without external storage, and listOfNotNull drops
     * it.
     */
    private fun dirs(context: Context) = listOfNotNull(context.cacheDir, context.externalCacheDir)

    fun clearAllCache(context: Context) {
        // Only the contents are deleted; the folders themselves stay.
        dirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    /** e.g. 0KB, 512KB, 1.50MB */
    fun getTotalCacheSize(context: Context): String {
        // For example, 1,572,864 bytes is 1536 KB, which is 1024 or more, so 1.50MB is shown.
        val kb = dirs(context).sumOf { size(it) } / 1024
        return if (kb < 1024) "${kb}KB" else String.format("%.2fMB", kb / 1024.0)
    }

    private fun size(file: File): Long = if (file.isDirectory) file.listFiles()?.sumOf { size(it) } ?: 0 else file.length()
}
