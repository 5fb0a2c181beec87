package com.hospital.common.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import com.blankj.rxbus.RxBus
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.hospital.common.R
import com.hospital.common.activity.ca.CAManager
import com.hospital.common.activity.circle.DoctorCircleFragment
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.CertManager
import com.hospital.common.webview.MyJavaScriptHandler
import com.hospital.common.common.Msg
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The launcher: the web app in the bridge WebView, and the native tabs beside it.
 */
class MainActivity : BaseActivity() {
    lateinit var bdWebView: BridgeWebView

    /** The web page's bridge handlers and the routes back into the page. */
    private lateinit var jsHandler: MyJavaScriptHandler

    /** The doctor circle tab, made on its first visit. */
    private var circleFragment: DoctorCircleFragment? = null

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
        jsHandler = MyJavaScriptHandler(this, bdWebView)
        jsHandler.registerHandlers()
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg) {
                if (msg.what == Msg.MSG_ADD_DYNAMIC_COMMENT) showCommentInput(msg.obj as String?)
            }
        })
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

    override fun onDestroy() {
        jsHandler.destroy()
        super.onDestroy()
    }

    /** 0 shows the web app, 1 the doctor circle. */
    fun tabChange(index: Int) {
        bdWebView.visibility = if (index == 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.circleContainer).visibility = if (index == 1) View.VISIBLE else View.GONE
        if (index == 1 && circleFragment == null) {
            circleFragment = DoctorCircleFragment()
            supportFragmentManager.beginTransaction().add(R.id.circleContainer, circleFragment!!).commitAllowingStateLoss()
        }
    }

    /** Drops the circle tab (on logout); its next visit makes it anew. */
    fun destoryCircleFragment() {
        circleFragment?.let { supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
        circleFragment = null
    }

    /** The circle's comment box; a reply (a name given) shows "@name：". The text goes back as Msg 11. */
    private fun showCommentInput(name: String?) {
        val dialog = Dialog(this, R.style.FullScreenDialog)
        dialog.setContentView(R.layout.dialog_comment_input)
        dialog.window?.run {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        val input = dialog.findViewById<EditText>(R.id.commentInput)
        input.hint = if (name == null) "发表您的评论" else "@$name："
        dialog.findViewById<View>(R.id.commentSend).setOnClickListener {
            if (input.text.isNotEmpty()) {
                RxBus.getDefault().post(Msg(Msg.MSG_ADD_DYNAMIC_COMMENT_FINISH, input.text.toString()))
                dialog.dismiss()
            }
        }
        dialog.show()
    }
}
