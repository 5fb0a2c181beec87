/*
 * Shows a short toast and silently skips it when the context or the message is null.
 */
package com.hospital.common.util

import android.content.Context
import android.widget.Toast

object ToastUtil {
    fun showToast(context: Context?, msg: String?) {
        if (context != null && msg != null) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
