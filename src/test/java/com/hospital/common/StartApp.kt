package com.hospital.common

import android.view.View
import android.webkit.WebView
import com.hospital.backend.Backend
import com.hospital.common.activity.MainActivity
import com.hospital.common.common.AppManager
import com.hospital.common.util.SPUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: App, then the manifest's launcher activity, under Robolectric.
 * The backend replacement is started first and saved as the custom server setting (VersionType 99);
 * `-Dweb.url` sets the saved web app URL.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        SPUtils.putBase(app, "VersionType", 99)
        SPUtils.putBase(app, "interfaceUrl", Backend.start())
        System.getProperty("web.url")?.let { SPUtils.putBase(app, "webUrl", it) }
        AppManager.initApp(app)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        println("Started ${activity.javaClass.name}")
        println("Web app: ${shadowOf(activity.bdWebView.view as WebView).lastLoadedUrl}")
        println("Server:  ${AppManager.BASE_INTERFACE_URL}")
        val shown = { v: View -> if (v.visibility == View.VISIBLE) "shown" else "hidden" }
        println("Tabs:    0 = web app (${shown(activity.bdWebView)}), 1 = doctor circle (${shown(activity.findViewById(R.id.circleContainer))})")
    }
}
