/*
 * Drives UrlActivity through the WebView shadow that Robolectric provides. The tests check the URL
 * that gets loaded, the title taken from the finished page, the back key and the bus message that
 * closes the screen. browse starts the screen with the url extra. It returns the screen together
 * with the WebView held inside its BridgeWebView, so each test can call the page client and
 * control history directly.
 */
package com.hospital.common.activity

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.hospital.common.R
import com.hospital.common.common.Msg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UrlActivityTest {
    private val url = "http://127.0.0.1:9/notice"

    /**
     * The url travels as the "url" extra. The BridgeWebView's view is cast to WebView so that its
     * shadow can be reached.
     */
    private fun browse(): Pair<UrlActivity, WebView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), UrlActivity::class.java).putExtra("url", url)
        val activity = Robolectric.buildActivity(UrlActivity::class.java, intent).setup().get()
        return activity to activity.findViewById<BridgeWebView>(R.id.bdWebView).view as WebView
    }

    @Test
    fun loadsTheUrlTitlesItFromThePageAndGoesBackThroughHistory() {
        val (activity, web) = browse()
        val shadow = shadowOf(web)
        assertEquals(url, shadow.lastLoadedUrl)
        // Robolectric never finishes loading a page, so the test calls the activity's
        // WebViewClient by hand. The toolbar title then equals the url.
        shadow.webViewClient.onPageFinished(web, url)
        assertEquals(url, activity.findViewById<TextView>(R.id.toolbarTitle).text.toString())

        // While there is history, the back key calls goBack once and keeps the screen open. With
        // no history, the activity finishes.
        shadow.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadow.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun msg3ClosesIt() {
        val (activity, _) = browse()
        // Idling the main looper lets the Msg(3) posted on RxBus reach the activity before
        // isFinishing is read.
        RxBus.getDefault().post(Msg(3))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
