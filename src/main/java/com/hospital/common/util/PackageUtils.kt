package com.hospital.common.util

import android.content.Context
import android.content.Intent

object PackageUtils {
    /** Starts the package's launcher activity in a new task. */
    fun startApp(context: Context?, packageName: String?) {
        if (context == null || packageName == null) return
        context.packageManager.getLaunchIntentForPackage(packageName)?.let {
            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
