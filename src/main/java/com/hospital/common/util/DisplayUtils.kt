/*
 * Converts dp to pixels by passing the call to ScreenUtils.dip2px.
 */
package com.hospital.common.util

import android.content.Context

object DisplayUtils {
    fun dip2px(context: Context, dpValue: Float): Int = ScreenUtils.dip2px(context, dpValue)
}
