package com.hospital.common.activity.chat

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/** The floating window of a call whose screen is in the background; a bound client reaches it through MyBinder. */
class FloatVideoWindowService : Service() {
    inner class MyBinder : Binder() {
        fun getService(): FloatVideoWindowService = this@FloatVideoWindowService
    }

    override fun onBind(intent: Intent?): IBinder = MyBinder()
}
