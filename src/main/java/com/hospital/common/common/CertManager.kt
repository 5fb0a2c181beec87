/*
 * Runs identity verification. cert asks the server for a certify id and url for the stored hId,
 * then starts the verification SDK with them. The outcome arrives in one of two ways. onNewIntent
 * reads the queryResult parameter. onResume acts only when the SDK callback has set waitForResult.
 * Either way the flow ends in getAuthResult, or in a Msg MSG_AUTH_RESULT posted on RxBus, with 1
 * for success and 0 for failure. All state lives in this singleton, so only one verification is
 * tracked at a time.
 */
package com.hospital.common.common

import android.app.Activity
import android.content.Intent
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.android.verify.sdk.ServiceFactory
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback
import com.blankj.rxbus.RxBus
import com.hospital.common.http.Api
import com.vise.log.ViseLog

object CertManager {
    private var hId: String = ""
    private var waitForResult: Boolean = false
    private var certify_id: String = ""
    private var url: String = ""

    fun getHId(): String {
        return hId
    }

    fun setHId(hId: String) {
        this.hId = hId
    }

    fun cert(activity: Activity, cert_name: String, cert_no: String) {
        Api.certAuth(hId, cert_name, cert_no) { entity ->
            if (entity != null) {
                val bridge = ServiceFactory.build()
                certify_id = entity.certify_id
                // Backslashes are removed, so "a\/b" becomes "a/b".
                url = entity.url.replace("\\", "")
                val request = JSONObject()
                request.put("bizCode", bridge.getBizCode(activity))
                request.put("certifyId", certify_id)
                request.put("url", url)

                try {
                    bridge.startService(activity, request, ICallback { map ->
                        ViseLog.d(map)
                        // Only when resultStatus equals "9001" is the server queried on the next
                        // onResume.
                        if ("9001" == map["resultStatus"]) {
                            waitForResult = true
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun onNewIntent(intent: Intent?) {
        ViseLog.d(intent?.data)
        if (intent != null && intent.data != null) {
            val result = intent.data!!.getQueryParameter("queryResult")
            // Cleared here so that the following onResume does not query the result a second time.
            waitForResult = false
            if ("true" == result) {
                getAuthResult()
            } else {
                // 认证失败
                RxBus.getDefault().post(Msg(Msg.MSG_AUTH_RESULT, 0))
            }
        }
    }

    fun onResume() {
        if (waitForResult) {
            waitForResult = false
            getAuthResult()
        }
    }

    private fun getAuthResult() {
        Api.getCertAuthResult(hId, certify_id, {
            RxBus.getDefault().post(Msg(Msg.MSG_AUTH_RESULT, 1))
        }, {
            RxBus.getDefault().post(Msg(Msg.MSG_AUTH_RESULT, 0))
        })
    }
}
