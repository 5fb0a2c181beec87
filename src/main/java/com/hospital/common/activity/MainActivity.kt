package com.hospital.common.activity

import android.os.Bundle
import android.view.View
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity

/**
 * The launcher: the web app in the bridge WebView, and the native tabs beside it.
 */
class MainActivity : BaseActivity() {
    lateinit var bdWebView: BridgeWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bdWebView = findViewById(R.id.bdWebView)
        bdWebView.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
        }
        bdWebView.loadUrl(AppManager.BASE_WEB_URL)
    }

    /** 0 shows the web app, 1 the doctor circle. */
    fun tabChange(index: Int) {
        bdWebView.visibility = if (index == 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.circleContainer).visibility = if (index == 1) View.VISIBLE else View.GONE
    }
}
