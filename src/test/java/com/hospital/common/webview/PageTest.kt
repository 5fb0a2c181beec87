package com.hospital.common.webview

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import com.hospital.backend.Backend
import com.hospital.common.activity.MainActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.util.SPUtils
import com.netease.nimlib.sdk.ImCloud
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URLEncoder
import org.json.JSONArray
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the web page against the real MainActivity: the page's bridge URLs go in through the WebView client, and
 * every script native runs in the WebView is kept in [scripts]. Backend and IM are the stand-ins.
 */
abstract class PageTest {
    lateinit var app: Application
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()
    lateinit var web: WebView
    val scripts = mutableListOf<String>()
    private var seen: String? = null
    private var id = 0
    private var files: HttpServer? = null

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
        LoginManager.api_token = "doc-1-token"
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        web = activity.bdWebView.view as WebView
    }

    @After
    fun closeFiles() = files?.stop(0) ?: Unit

    /** Serves [body] at /[name] on loopback; answers its URL. */
    fun serve(name: String, body: ByteArray): String {
        val server = files ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { it.start(); files = it }
        server.createContext("/$name") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
        return "http://127.0.0.1:${server.address.port}/$name"
    }

    /** Runs the main looper's due tasks, keeping each script native runs, until [done] holds (at most [ms]). */
    fun until(ms: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            do {
                if (!looper.isIdle) looper.runOneTask()
                shadowOf(web).lastEvaluatedJavascript?.let { if (it !== seen) { seen = it; scripts += it } }
            } while (!looper.isIdle)
            val ok = done()
            if (ok || System.currentTimeMillis() > end) return ok
            Thread.sleep(10)
        }
    }

    /** The arguments of a bridge script: [name, data, id] of a native call, [id, data] of a response. */
    fun args(script: String): List<String> =
        JSONArray("[" + script.substringAfter("(").removeSuffix(")") + "]").let { a -> List(a.length()) { a.getString(it) } }

    /** The page calls [name] with [data]; answers native's response, or null if none came within [ms]. */
    fun call(name: String, data: String = "", ms: Long = 5000): String? {
        val n = (++id).toString()
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "jsbridge://$name/$n?data=" + URLEncoder.encode(data, "UTF-8"))
        var answer: String? = null
        until(ms) { answer = scripts.filter { "._respond(" in it }.map { args(it) }.find { it[0] == n }?.get(1); answer != null }
        return answer
    }

    /** The native calls the page got, as "name data". */
    fun pageCalls() = scripts.filter { "._call(" in it }.map { args(it).let { a -> a[0] + " " + a[1] } }
}
