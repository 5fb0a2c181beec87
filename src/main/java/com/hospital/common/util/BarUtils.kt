package com.hospital.common.util

import android.content.Context

/** System bar heights from the platform's dimensions (0 where the platform has none). */
object BarUtils {
    fun getStatusBarHeight(context: Context): Int = systemDimen(context, "status_bar_height")

    fun getNavigationBarHeight(context: Context): Int = systemDimen(context, "navigation_bar_height")

    private fun systemDimen(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
