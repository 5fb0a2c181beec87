/*
 * Shows a local HTML page in a WebView for a handwritten stamp and hands the drawn image back over
 * RxBus. onCreate sets up the status bar and toolbar and configures the WebView through
 * initWebView. Only after that does it load the asset page, so JavaScript and the android bridge
 * are ready when the page's scripts run. The page calls savePicture on the object registered as
 * android. That method posts the image with the id_card intent extra and closes the screen.
 */
package com.hospital.common.activity.ca

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.Msg

/*
    StampActivity
    Java Script 调用 Android
    1.响应请求调用本地方法
    2.调用 savePicture() 通过 RxBus 发送签章图片并关闭页面
 */
@SuppressLint("SetJavaScriptEnabled")
class StampActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stamp)

        ImmersionBar.with(this)
            .navigationBarColor(R.color.colorTheme)
            .keyboardEnable(true)
            .init()

        findViewById<TextView>(R.id.toolbarTitle).text = "手写签章"
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener { finish() }

        // Must run before loadUrl, or the page would load without JavaScript and without the
        // android bridge object.
        initWebView()

        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/stamp/stamp_draw.html")
    }

    /**
     * Every step looks the WebView up by id again, and all of them change the one view from
     * activity_stamp.
     */
    private fun initWebView() {
        val webSetting = findViewById<WebView>(R.id.webView).settings

        // 仅调试版允许打开WebView调试模式
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        // 启用 JS
        webSetting.javaScriptEnabled = true
        // 不使用缓存，只从网络获取数据。
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
        // 编码方式
        webSetting.defaultTextEncodingName = "UTF-8"
        //禁止 WebView 使用 File access 功能
        webSetting.allowFileAccess = false
        //禁止 WebView 使用 File access 功能
        webSetting.allowFileAccessFromFileURLs = false
        //禁止 WebView 使用 File access 功能
        webSetting.allowUniversalAccessFromFileURLs = false

        webSetting.savePassword = false
        webSetting.setSupportZoom(false)

        // Js调用通道
        findViewById<WebView>(R.id.webView).addJavascriptInterface(this, "android")
        findViewById<WebView>(R.id.webView).isFocusableInTouchMode = true

        //设置WebChromeClient类
        findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()

        //设置WebViewClient类
        findViewById<WebView>(R.id.webView).webViewClient = WebViewClient()
    }

    /**
     * Page scripts reach this method as android.savePicture, and it runs on a WebView background
     * thread, not the main thread.
     */
    @JavascriptInterface
    fun savePicture(image: String) {
        // The id_card value is whatever extra the opening Intent carried, and it is null if none
        // was put.
        RxBus.getDefault().post(
            Msg(
                Msg.MSG_STAMP_CA_SUCCESS,
                mapOf(
                    "id_card" to intent.getStringExtra("id_card"),
                    "image" to image,
                )
            )
        )

        // Finishing right after the post returns to the previous screen, while the result goes to
        // whatever RxBus subscriber handles MSG_STAMP_CA_SUCCESS.
        finish()
    }

    override fun onDestroy() {
        // Releases the ImmersionBar state set up in onCreate before the base class tears the
        // activity down.
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }
}
