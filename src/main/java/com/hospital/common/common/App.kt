/*
 * Starts AppManager with the application instance when the process is created.
 */
package com.hospital.common.common

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppManager.initApp(this)
    }
}
