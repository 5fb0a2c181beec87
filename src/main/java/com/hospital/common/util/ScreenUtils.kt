/*
 * Converts between dp and pixels using the display density, and reads the screen size and the
 * status bar height.
 */
package com.hospital.common.util

import android.content.Context

object ScreenUtils {
    /**
     * Adding 0.5 rounds to the nearest pixel: 10 dp at density 1.5 gives 15 + 0.5, truncated to
     * 15.
     */
    fun dip2px(context: Context, dpValue: Float): Int = (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()

    fun px2dip(context: Context, pxValue: Int): Int = (pxValue / context.resources.displayMetrics.density + 0.5f).toInt()

    /** [width, height] in pixels. */
    fun getScreenWidth(context: Context): IntArray =
        context.resources.displayMetrics.run { intArrayOf(widthPixels, heightPixels) }

    fun getStatusHeight(context: Context): Int = BarUtils.getStatusBarHeight(context)
}
