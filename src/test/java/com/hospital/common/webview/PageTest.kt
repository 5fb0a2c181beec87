package com.hospital.common.webview

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import com.hospital.backend.Backend
import com.hospital.common.activity.MainActivity
import com.hospital.common.common.AppManager
import com.hospital.common.util.SPUtils
import com.netease.nimlib.sdk.ImCloud
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URLEncoder
import org.json.JSONArray
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the web page against the real MainActivity: the page's bridge URLs go in through the WebView client,
 * and what native answers comes out as the JavaScript it runs in the WebView. Backend and IM are the stand-ins.
 */
abstract class PageTest {
    lateinit var app: Application
    lateinit var activity: MainActivity
    lateinit var web: WebView
    private var id = 0

    @Before
    fun openPage() {
        // Outside hosts (X5, AMap) are routed to a closed loopback port.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(
                if (uri.host == "127.0.0.1" || uri.host == "localhost") Proxy.NO_PROXY
                else Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        app = RuntimeEnvironment.getApplication()
        SPUtils.putBase(app, "VersionType", 99)
        SPUtils.putBase(app, "interfaceUrl", Backend.start())
        ImCloud.reset()
        AppManager.initApp(app)
        AppManager.appType = 2
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = activity.bdWebView.view as WebView
    }

    /** Idles the main looper until [done] holds (at most [ms]); answers whether it does. */
    fun until(ms: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) return done()
            Thread.sleep(10)
        }
    }

    /** The arguments of the last script native ran, e.g. [name, data, id] of _call or [id, data] of _respond. */
    fun lastScript(): List<String> = shadowOf(web).lastEvaluatedJavascript.orEmpty().let { s ->
        if (!s.startsWith("window.JsBridge.")) listOf(s)
        else JSONArray("[" + s.substringAfter("(").removeSuffix(")") + "]").let { a -> List(a.length()) { a.getString(it) } }
    }

    /** The page calls [name] with [data]; answers native's response, or null if none came within [ms]. */
    fun call(name: String, data: String = "", ms: Long = 5000): String? {
        val n = (++id).toString()
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "jsbridge://$name/$n?data=" + URLEncoder.encode(data, "UTF-8"))
        return if (until(ms) { lastScript().firstOrNull() == n && shadowOf(web).lastEvaluatedJavascript.contains("_respond") }) lastScript()[1] else null
    }

    /** The path of the page native last sent the page to. */
    fun page(): String? = lastScript().takeIf { it[0] == "goToPage" }?.get(1)
}
