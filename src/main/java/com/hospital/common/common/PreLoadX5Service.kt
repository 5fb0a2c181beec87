/*
 * Service that, when created, pre-initialises the X5 web core unless it is already initialised,
 * and logs the result. onBind returns null, so the service has to be started rather than bound.
 */
package com.hospital.common.common

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.tencent.smtt.sdk.QbSdk
import com.vise.log.ViseLog

class PreLoadX5Service : Service() {

    override fun onCreate() {
        super.onCreate()
        preInitX5WebCore();
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun preInitX5WebCore() {
        ViseLog.d("preInitX5WebCore->" + QbSdk.isTbsCoreInited())
        // Skipping the pre-init when the core is already initialised means that starting the
        // service again does not repeat it.
        if (!QbSdk.isTbsCoreInited()) {
            QbSdk.preInit(this, object : QbSdk.PreInitCallback {
                // arg0 is only logged; nothing else uses it.
                override fun onViewInitFinished(arg0: Boolean) {
                    ViseLog.d("preInit->" + arg0)
                }

                override fun onCoreInitFinished() {
                }
            })
        }
    }
}
