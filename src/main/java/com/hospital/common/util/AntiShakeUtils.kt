package com.hospital.common.util

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap

object AntiShakeUtils {
    private const val INTERVAL = 1000L
    private val lastClicks = WeakHashMap<View, Long>()

    /** True for a click on the same view within a second of its last accepted click. */
    fun isInvalidClick(v: View): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastClicks[v]
        if (last != null && now - last < INTERVAL) return true
        lastClicks[v] = now
        return false
    }
}
