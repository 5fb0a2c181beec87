/*
 * Starts the app under Robolectric with a saved custom server (VersionType 99) that points at the
 * Backend replacement, plus a saved web app URL. It then checks that the launcher activity uses
 * both and hides the web view on tab 1.
 */
package com.hospital.common

import android.view.View
import android.webkit.WebView
import com.hospital.backend.Backend
import com.hospital.common.activity.MainActivity
import com.hospital.common.common.AppManager
import com.hospital.common.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherShowsTheWebAppOfTheSavedServer() {
        val app = RuntimeEnvironment.getApplication()
        SPUtils.putBase(app, "VersionType", 99)
        SPUtils.putBase(app, "webUrl", "http://127.0.0.1:9/app/")
        // Backend.start() is called again at the assertion, which expects it to return the same
        // URL as here.
        SPUtils.putBase(app, "interfaceUrl", Backend.start())
        AppManager.initApp(app)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()

        assertEquals(Backend.start(), AppManager.BASE_INTERFACE_URL)
        assertEquals("http://127.0.0.1:9/app/", shadowOf(activity.bdWebView.view as WebView).lastLoadedUrl)
        // Switching to tab 1 must hide the web view that tab 0 shows.
        activity.tabChange(1)
        assertEquals(View.GONE, activity.bdWebView.visibility)
    }
}
