package com.hospital.common.activity.chat

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Binder
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.hospital.common.util.ScreenUtils
import com.netease.lava.nertc.sdk.NERtcEx
import com.netease.lava.nertc.sdk.video.NERtcVideoView

/**
 * The floating window of a call whose screen is in the background: the remote video of a video call (extra "uid"),
 * else the call's state and time. A tap brings the call screen (extra "screen") back to the front; the window goes
 * with the service when that screen unbinds. A bound client reaches it through MyBinder.
 */
class FloatVideoWindowService : Service() {
    inner class MyBinder : Binder() {
        fun getService(): FloatVideoWindowService = this@FloatVideoWindowService
    }

    private var floatView: View? = null

    override fun onBind(intent: Intent): IBinder {
        val view = if (intent.hasExtra("uid")) NERtcVideoView(this).also {
            NERtcEx.getInstance().setupRemoteVideoCanvas(it, intent.getLongExtra("uid", 0))
        } else TextView(this).apply {
            text = intent.getCharSequenceExtra("text")
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#263238"))
        }
        view.setOnClickListener {
            startActivity(Intent().setClassName(this, intent.getStringExtra("screen")!!)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        val size = ScreenUtils.dip2px(this, 100f)
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, WindowManager.LayoutParams(size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP or Gravity.END })
        floatView = view
        return MyBinder()
    }

    /** Shows the call's latest state or time in an audio call's window. */
    fun show(text: CharSequence) {
        (floatView as? TextView)?.text = text
    }

    /** Shows in a video call's window the remote video that started after the window came up. */
    fun show(uid: Long) {
        (floatView as? NERtcVideoView)?.let { NERtcEx.getInstance().setupRemoteVideoCanvas(it, uid) }
    }

    override fun onDestroy() {
        (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(floatView)
        super.onDestroy()
    }
}
