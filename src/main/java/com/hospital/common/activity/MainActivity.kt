package com.hospital.common.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.hospital.common.R
import com.hospital.common.activity.ca.CAManager
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.CertManager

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

    /** Runs a CA job the scanner left, and lets a pending identity check (the bridge's certAuth) ask for its result. */
    override fun onResume() {
        super.onResume()
        CAManager.handleScanResult(this)
        CertManager.onResume()
    }

    /** The identity check's answer, when the verifying app comes back with one. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        CertManager.onNewIntent(intent)
    }

    /** 0 shows the web app, 1 the doctor circle. */
    fun tabChange(index: Int) {
        bdWebView.visibility = if (index == 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.circleContainer).visibility = if (index == 1) View.VISIBLE else View.GONE
    }
}
