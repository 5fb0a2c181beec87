/*
 * Scans a code with the camera and accepts only a JSON object whose "type" is a number equal to 1.
 * An accepted object is stored in CAManager.scanResult. The camera runs only between onResume and
 * onPause. Every scan result, accepted or rejected, finishes the activity, so at most one code is
 * handled per launch.
 */
package com.hospital.common.activity.qrcode

import android.os.Bundle
import android.util.Log
import com.google.zxing.Result
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.activity.ca.CAManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.util.ToastUtil
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONObject

class ScannerActivity : BaseActivity(), ZXingScannerView.ResultHandler {
    private lateinit var mScannerView: ZXingScannerView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        ImmersionBar.with(this).init()
        mScannerView = ZXingScannerView(this)
        setContentView(mScannerView)
    }

    override fun onDestroy() {
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The handler is set on every resume, before startCamera, so scanning works again after
        // the activity returns from the background.
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()
    }

    override fun handleResult(rawResult: Result) {
        Log.v("ScanDebug", rawResult.text)

        // This brace check rejects plain text before any JSON parsing is tried.
        if (rawResult.text.isNullOrEmpty() || !rawResult.text.startsWith("{") || !rawResult.text.endsWith("}")) {
            ToastUtil.showToast(this, "无效信息")
            finish()
            return
        }

        val payload = runCatching { JSONObject(rawResult.text) }.getOrNull()
        // Text that is not JSON, a missing "type" or a non-numeric one such as the string "1" is
        // rejected here, because optInt would otherwise coerce it.
        if (payload?.opt("type") !is Number) {
            ToastUtil.showToast(this, "无法处理的数据")
            finish()
            return
        }

        // For example, {"type":2} passes the Number check but stops here, while {"type":1.0} gives
        // optInt 1 and is accepted.
        if (payload.optInt("type") != 1) {
            ToastUtil.showToast(this, "无法处理的类型")
            finish()
            return
        }

        // The payload goes only into this field; nothing is returned through setResult.
        CAManager.scanResult = payload
        finish()
    }
}
