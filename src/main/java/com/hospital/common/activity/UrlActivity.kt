/*
 * Shows a web page in a bridge-enabled X5 web view, taking its address from the intent's "url"
 * extra, and copies the page title into the toolbar. The system back key steps through the page
 * history before leaving the screen. The screen also closes on the toolbar back arrow or when a
 * relogin message arrives on the default RxBus.
 */
package com.hospital.common.activity

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.Msg
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import io.reactivex.android.schedulers.AndroidSchedulers

class UrlActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_url)

        // The toolbar arrow closes the screen at once, without stepping back through the web
        // history the way the back key does.
        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }

        // Events are delivered on the main thread, so finish runs directly; every message other
        // than MSG_RELOGIN is ignored.
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg) {
                if (msg.what == Msg.MSG_RELOGIN) {
                    finish()
                }
            }
        })

        ImmersionBar.with(this).navigationBarColor(R.color.colorWhite).keyboardEnable(true).init()

        val webView = findViewById<BridgeWebView>(R.id.bdWebView)
        // JavaScript, DOM storage and app cache are enabled. The cache, database and geolocation
        // files are kept in the app's private directories.
        webView.settings.run {
            allowFileAccess = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            setSupportZoom(true)
            builtInZoomControls = true
            useWideViewPort = true
            setSupportMultipleWindows(false)
            setAppCacheEnabled(true)
            domStorageEnabled = true
            javaScriptEnabled = true
            setGeolocationEnabled(true)
            setAppCacheMaxSize(Long.MAX_VALUE)
            setAppCachePath(getDir("appcache", Context.MODE_PRIVATE).path);
            setDatabasePath(getDir("databases", Context.MODE_PRIVATE).path);
            setGeolocationDatabasePath(getDir("geolocation", Context.MODE_PRIVATE).path);
            pluginState = WebSettings.PluginState.ON_DEMAND
        }
        // The safe call skips hiding the scrollbars when the X5 extension is null.
        webView.x5WebViewExtension?.run {
            setHorizontalScrollBarEnabled(false)
            setVerticalScrollBarEnabled(false)
        }

        findViewById<BridgeWebView>(R.id.bdWebView).loadUrl(intent.getStringExtra("url"))
        webView.webViewClient = object : BridgeWebViewClient(findViewById(R.id.bdWebView)) {
            // The toolbar title is refreshed at both page start and page finish, so it shows
            // whatever title the view holds at each point.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                findViewById<TextView>(R.id.toolbarTitle).text = findViewById<BridgeWebView>(R.id.bdWebView).title
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                findViewById<TextView>(R.id.toolbarTitle).text = findViewById<BridgeWebView>(R.id.bdWebView).title
            }
        }
    }

    /**
     * The web history is walked back first; the activity closes only when the web view has no
     * earlier page.
     */
    override fun onBackPressed() {
        if (findViewById<BridgeWebView>(R.id.bdWebView).canGoBack()) {
            findViewById<BridgeWebView>(R.id.bdWebView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Tears down the ImmersionBar set up in onCreate before the activity itself is destroyed.
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }
}
