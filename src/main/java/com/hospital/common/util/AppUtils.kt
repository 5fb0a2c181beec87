/*
 * Reads the app's version from its own package info. Through ActivityManager it tells whether the
 * app's process is in front or has a task behind others, and brings its first task forward.
 */
package com.hospital.common.util

import android.app.ActivityManager
import android.content.Context

object AppUtils {
    private fun packageInfo(context: Context) = context.packageManager.getPackageInfo(context.packageName, 0)

    /**
     * Empty when the package info has no version name.
     */
    fun getVersionName(context: Context): String = packageInfo(context).versionName ?: ""

    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int = packageInfo(context).versionCode

    private fun activityManager(context: Context) = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /** The app's process is the one in front. */
    fun isRunningForeground(context: Context?): Boolean = context != null &&
            activityManager(context).runningAppProcesses.orEmpty().any {
                // Only the process named like the package counts, so the app's other processes
                // never make this true.
                it.processName == context.packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }

    /** The app has a task open but is not in front. */
    fun isAppInBackground(context: Context?): Boolean = context != null &&
            activityManager(context).appTasks.isNotEmpty() && !isRunningForeground(context)

    fun setTopApp(context: Context?) {
        // Does nothing without a context or without any app task.
        if (context != null) activityManager(context).appTasks.firstOrNull()?.moveToFront()
    }
}
