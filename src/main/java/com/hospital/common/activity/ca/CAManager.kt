/*
 * Routes certificate checks and prescription signing to one of three CA flows, chosen by the
 * integer ca_type in a JSON parameter passed to verifyCert or signPrescription. Each certificate
 * flow first loads the doctor's profile from Api, then confirms an existing certificate, downloads
 * or recovers one, or shows a ConfirmDialog that opens an identification or stamp screen. Those
 * screens report back through RxBus Msg events; the object subscribes itself, always unregistering
 * any earlier subscription first, and unregisters once the awaited event arrives. Results reach
 * the caller through the success callback: "success" on completion, an empty string on the failure
 * paths that report.
 */
package com.hospital.common.activity.ca

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import cn.org.bjca.sdk.core.kit.BJCASDK
import cn.org.bjca.sdk.core.kit.YWXListener
import cn.org.bjca.signet.component.core.activity.SignetCoreApi
import cn.org.bjca.signet.component.core.bean.results.FindBackUserResult
import cn.org.bjca.signet.component.core.bean.results.SignDataResult
import cn.org.bjca.signet.component.core.bean.results.UserStateResult
import cn.org.bjca.signet.component.core.callback.CheckStateCallBack
import cn.org.bjca.signet.component.core.callback.FindBackUserCallBack
import cn.org.bjca.signet.component.core.callback.SignDataCallBack
import cn.org.bjca.signet.component.core.enums.IdCardType
import com.baidu.idl.face.platform.FaceSDKManager
import com.baidu.idl.face.platform.LivenessTypeEnum
import com.baidu.idl.face.platform.listener.IInitCallback
import com.blankj.rxbus.RxBus
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.http.Api
import com.hospital.common.util.ToastUtil
import com.vise.log.ViseLog
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject

object CAManager {
    /**
     * Checks the key state held by SignetCoreApi for the doctor's msspid and picks one of three
     * outcomes: an immediate "success", a dialog offering to recover the certificate, or a dialog
     * leading to first-time registration.
     */
    private fun bjCert(activity: AppCompatActivity, success: (String) -> Unit) {
        Api.getDoctorInfo({
            // Inside the nested callbacks, it still refers to the doctor returned by
            // getDoctorInfo; a null msspid is passed as an empty string.
            SignetCoreApi.useCoreFunc(object : CheckStateCallBack(activity, it.msspid ?: "") {
                override fun onCheckKeyStateResult(p0: UserStateResult?) {
                    ViseLog.d(p0)
                    // A doctor without an msspid is treated as unregistered whatever the SDK
                    // reports: clearing the code sends the when below to its registration branch.
                    if (it.msspid.isNullOrEmpty() && p0 != null) p0.userStateCode = null
                    when (p0?.userStateCode) {
                        "0", "0x00000000" -> success("success")
                        // Any code other than null, 0x81200003 or 0x8120000A means some other key
                        // state, which leads to the recovery dialog; null and those two codes fall
                        // through to registration.
                        !in listOf(null, "0x81200003", "0x8120000A") -> ConfirmDialog().apply {
                            arguments = Bundle().apply {
                                putInt("type", 100)
                                putString("content", "切换账号或更换设备需要重新下载证书")
                            }
                            withListener { type, _ ->
                                if (type == 1) {
                                    // Recovery uses the doctor's name and id_card as an SF-type
                                    // identity card; only errCode "0" or "0x00000000" counts as
                                    // success, and any other code reports an empty string.
                                    SignetCoreApi.useCoreFunc(object : FindBackUserCallBack(activity, it.name, it.id_card, IdCardType.SF) {
                                        override fun onFindBackResult(result: FindBackUserResult) {
                                            ViseLog.d(result)
                                            when (result.errCode) {
                                                "0", "0x00000000" -> {
                                                    success("success")
                                                    ToastUtil.showToast(activity, "证书下载成功")
                                                }
                                                else -> success("")
                                            }
                                        }
                                    })
                                }
                            }
                        }.show(activity.supportFragmentManager, "ConfirmDialog")
                        else -> ConfirmDialog().apply {
                            arguments = Bundle().apply {
                                putInt("type", 100)
                                putString("content", "首次使用需要注册CA证书")
                            }
                            withListener { type, _ ->
                                if (type == 1) {
                                    // Unregistering before subscribing leaves at most one RxBus
                                    // callback for this object, so a dialog confirmed twice does
                                    // not stack listeners that would each call success.
                                    RxBus.getDefault().unregister(this@CAManager)
                                    RxBus.getDefault().subscribe(this@CAManager, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
                                        override fun onEvent(msg: Msg) {
                                            // Other message kinds are ignored and the subscription
                                            // stays active until the stamp success arrives.
                                            if (msg.what == Msg.MSG_STAMP_CA_SUCCESS) {
                                                success("success")
                                                RxBus.getDefault().unregister(this@CAManager)
                                            }
                                        }
                                    })
                                    // The identification screen is opened with type 1 plus the
                                    // doctor's name and mobile; its completion is expected as
                                    // MSG_STAMP_CA_SUCCESS on RxBus.
                                    activity.startActivity(Intent(activity, InputIdentificationActivity::class.java).apply {
                                        putExtra("type", 1)
                                        putExtra("name", it.name)
                                        putExtra("phone", it.mobile)
                                    })
                                }
                            }
                        }.show(activity.supportFragmentManager, "ConfirmDialog")
                    }
                }
            })
        })
    }

    /**
     * Starts a data signing for msspId and groupId; once the SDK calls back, the group is checked
     * through Api.verificateSign, and success fires only when that request completes.
     */
    private fun bjSign(activity: Activity, msspId: String, signId: String, groupId: String, success: (String) -> Unit) {
        SignetCoreApi.useCoreFunc(object : SignDataCallBack(activity, msspId, groupId) {
            override fun onSignDataResult(p0: SignDataResult?) {
                ViseLog.d(p0)
                Api.verificateSign(groupId) { success("success") }
            }
        })
    }

    /**
     * Certificate flow through BJCASDK with YWXListener callbacks, whose JSON replies use status
     * "0" for success.
     */
    private fun ywxCert(activity: AppCompatActivity, clientId: String, success: (String) -> Unit) {
        Api.getDoctorInfo({
            // A doctor missing either id_card or mobile has not registered yet; the registration
            // screen opens with type 3, and its success message reports an empty string after a
            // toast about the pending review.
            if (it.id_card.isNullOrEmpty() || it.mobile.isNullOrEmpty()) {
                ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putInt("type", 100)
                        putString("content", "首次使用需要注册CA证书")
                    }
                    withListener { type, _ ->
                        if (type == 1) {
                            RxBus.getDefault().unregister(this@CAManager)
                            RxBus.getDefault().subscribe(this@CAManager, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
                                override fun onEvent(msg: Msg) {
                                    if (msg.what == Msg.MSG_STAMP_CA_SUCCESS) {
                                        ToastUtil.showToast(activity, "CA证书注册成功,请等待短信通知审核结果")
                                        success("")
                                        RxBus.getDefault().unregister(this@CAManager)
                                    }
                                }
                            })

                            activity.startActivity(Intent(activity, InputIdentificationActivity::class.java).apply {
                                putExtra("type", 3)
                            })
                        }
                    }
                }.show(activity.supportFragmentManager, "ConfirmDialog")
            } else {
                // Only a doctor whose has_one_detail.can_ca equals 1 may proceed; otherwise,
                // including when has_one_detail is null, a toast asks them to wait for approval
                // and an empty string is reported.
                if (it.has_one_detail?.can_ca == 1)
                    BJCASDK.getInstance().apply {
                        val openId = getOpenId(activity) ?: ""
                        // The local certificate is reused only if it exists and the SDK's openId
                        // is non-empty and equals the ca_openid stored on the server; otherwise a
                        // new certificate is downloaded with the doctor's mobile.
                        if (existsCert(activity) && !openId.isNullOrEmpty() && openId == it.has_one_detail?.ca_openid) {
                            getUserInfo(activity, clientId, object : YWXListener {
                                override fun callback(s: String?) {
                                    val info = JSONObject(s)
                                    // A certificate that already has a stamp completes at once;
                                    // otherwise drawStamp runs and its status decides the result.
                                    if (info.optBoolean("hasStamp")) {
                                        success("success")
                                    } else {
                                        drawStamp(activity, clientId, object : YWXListener {
                                            override fun callback(s: String?) {
                                                val jsonObject = JSONObject(s)
                                                if (jsonObject.optString("status") != "0") {
                                                    success("")
                                                } else success("success")
                                            }
                                        })
                                    }
                                }
                            })
                        } else {
                            certDown(activity, clientId, it.mobile, object : YWXListener {
                                override fun callback(s: String?) {
                                    // Handling is moved to the UI thread before the next SDK step,
                                    // because drawStamp may show its own screens.
                                    activity.runOnUiThread {
                                        val jsonObject = JSONObject(s)
                                        if (jsonObject.optString("status") != "0") {
                                            success("")
                                        } else {
                                            drawStamp(activity, clientId, object : YWXListener {
                                                override fun callback(s: String?) {
                                                    val jsonObject = JSONObject(s)
                                                    if (jsonObject.optString("status") != "0") {
                                                        success("")
                                                    } else success("success")
                                                }
                                            })
                                        }
                                    }
                                }
                            })
                        }
                    } else {
                    ToastUtil.showToast(activity, "请等待CA医师认证审核通过")
                    success("")
                }
            }
        })
    }

    /**
     * Signs the given unique ids in one call; a status of "0" reports "success", and any other
     * status reports an empty string.
     */
    private fun ywxSign(activity: Activity, clientId: String, uniqueIdList: List<String>, success: (String) -> Unit) {
        BJCASDK.getInstance().sign(activity, clientId, uniqueIdList, object : YWXListener {
            override fun callback(s: String?) {
                val jsonObject = JSONObject(s)
                if (jsonObject.optString("status") != "0") {
                    success("")
                } else {
                    ViseLog.d("处方开具成功")
                    success("success")
                }
            }
        })
    }

    /**
     * Set elsewhere to a decoded scan payload; handleScanResult consumes it once and clears it, so
     * a second call does nothing until a new scan is stored.
     */
    var scanResult: JSONObject? = null
    fun handleScanResult(activity: AppCompatActivity) {
        scanResult?.let {
            // Payload keys map as follows: id becomes the bearer token, c_type the client type,
            // code the prescription number, and i_type == 1 means a stamp is already set. For
            // example, {"c_type":3,"i_type":0} starts the type-3 flow and asks for a stamp first.
            val api_token = it.optString("id")
            val clientType = it.optInt("c_type")
            val hasStamp = it.optInt("i_type") == 1
            val number = it.optString("code")
            gzCert(activity, api_token, clientType, hasStamp, number) {
                ViseLog.d("赣州CA人脸认证:$it")
            }
            scanResult = null
        }
    }

    /**
     * Runs the face-verified flow for three client types: it registers the certificate or stamp if
     * needed, runs face liveness, then submits the face image. The RxBus subscription carries the
     * state from one step to the next.
     */
    private fun gzCert(activity: AppCompatActivity, api_token: String, clientType: Int, hasStamp: Boolean, number: String, success: (String) -> Unit) {
        val bearerToken = "Bearer $api_token"
        // Types 1 and 2 share one profile endpoint and type 3 uses another; any other type gets an
        // empty path.
        val mUrl = when (clientType) {
            1, 2 -> "api/c2/user/index"
            3 -> "api/c3/home/index"
            else -> ""
        }
        Api.getDoctorInfo2CA(bearerToken, mUrl, { doctor ->
            RxBus.getDefault().unregister(this@CAManager)
            // The subscriber handles two stages: MSG_STAMP_CA_SUCCESS uploads the captured images
            // and then starts face liveness, and MSG_GZ_CA_FACE_SUCCESS submits the face result.
            RxBus.getDefault().subscribe(this@CAManager, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
                override fun onEvent(msg: Msg) {
                    when (msg.what) {
                        Msg.MSG_STAMP_CA_SUCCESS -> {
                            @Suppress("UNCHECKED_CAST")
                            val imageMap = msg.obj as? Map<String, String> ?: return
                            when (clientType) {
                                1, 2 -> {
                                    Api.registerGZCA(
                                            bearerToken,
                                            "api/c2/user/registerCa",
                                            mapOf("id_card" to imageMap["id_card"]!!, "sign_image" to imageMap["image"]!!)
                                    ) {
                                        ToastUtil.showToast(activity, "CA证书注册成功")
                                        startFaceLive(activity)
                                    }
                                }
                                3 -> {
                                    Api.registerGZCA(
                                            bearerToken,
                                            "api/c3/prescription/changeCheckStatus",
                                            mapOf("sign_image" to imageMap["image"]!!, "source" to "4")
                                    ) {
                                        ToastUtil.showToast(activity, "签章设置成功")
                                        startFaceLive(activity)
                                    }
                                }
                            }
                        }
                        // The message object is used as the face image string. Type 1 passes it
                        // straight to success; types 2 and 3 send it with the prescription number
                        // and report "success" after the request completes.
                        Msg.MSG_GZ_CA_FACE_SUCCESS -> {
                            if (clientType == 1) {
                                ViseLog.d("人脸识别完成")
                                success(msg.obj as String)
                            } else if (clientType == 2) {
                                Api.changePresStatus(bearerToken,
                                        "api/c2/medicine/signPres",
                                        mapOf("number" to number, "face_image" to (msg.obj as String))) {
                                    success("success")
                                }
                            } else if (clientType == 3) {
                                Api.changePresStatus(bearerToken,
                                        "api/c3/prescription/changeCheckStatus",
                                        mapOf("number" to number, "face_image" to (msg.obj as String), "source" to "1")) {
                                    success("success")
                                }
                            }
                            // Unregistering happens after any face result, whatever the client
                            // type, so the subscription ends here even if a request is still
                            // pending.
                            RxBus.getDefault().unregister(this@CAManager)
                        }
                    }
                }
            })
            // Gate before face liveness: types 1 and 2 need can_ca == 1, and type 3 needs a stamp.
            // If a gate fails, a dialog opens the matching screen and the lambda returns, so
            // liveness starts later from the stamp-success event instead.
            if (clientType == 1 || clientType == 2) {
                if (doctor.has_one_detail?.can_ca != 1) {
                    ConfirmDialog().apply {
                        arguments = Bundle().apply {
                            putInt("type", 100)
                            putString("content", "首次使用需要注册CA证书")
                        }
                        withListener { type, _ ->
                            if (type == 1) {
                                activity.startActivity(Intent(activity, InputIdentificationActivity::class.java).apply {
                                    putExtra("type", 4)
                                    putExtra("name", doctor.name)
                                })
                            } else RxBus.getDefault().unregister(this@CAManager)
                        }
                    }.show(activity.supportFragmentManager, "ConfirmDialog")
                    return@getDoctorInfo2CA
                }
            } else if (clientType == 3 && hasStamp.not()) {
                ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putInt("type", 100)
                        putString("content", "首次使用需要设置手写签章")
                    }
                    withListener { type, _ ->
                        if (type == 1) {
                            activity.startActivity(Intent(activity, StampActivity::class.java).apply {
                                putExtra("id_card", doctor.id_card)
                            })
                        } else RxBus.getDefault().unregister(this@CAManager)
                    }
                }.show(activity.supportFragmentManager, "ConfirmDialog")
                return@getDoctorInfo2CA
            }
            startFaceLive(activity)

        })
    }

    /**
     * Initializes the face SDK, restricts liveness checks to eye movement with sound off, then
     * opens FaceLivenessExpActivity, whose result is expected as MSG_GZ_CA_FACE_SUCCESS. If
     * initialization fails, only a toast is shown and no success callback is made.
     */
    internal fun startFaceLive(activity: Activity) {
        FaceSDKManager.getInstance().initialize(activity, "YOUR_FACE_LICENSE_ID", "idl-license-jiangxi.face-android", object : IInitCallback {
            override fun initSuccess() {
                val faceConfig = FaceSDKManager.getInstance().faceConfig
                faceConfig.livenessTypeList = listOf(LivenessTypeEnum.Eye)
                faceConfig.setSound(false)
                // The changed config is assigned back to the SDK manager after the edits.
                FaceSDKManager.getInstance().faceConfig = faceConfig
                activity.startActivity(Intent(activity, FaceLivenessExpActivity::class.java))
            }

            override fun initFailure(p0: Int, p1: String?) {
                ToastUtil.showToast(activity, "人脸识别初始化失败")
            }
        })
    }

    /**
     * Reports "success" as soon as it is called, without any SDK call.
     */
    private fun gzSign(activity: Activity, success: (String) -> Unit) {
        ViseLog.d("签名验证成功")
        success("success")
    }

    /**
     * Dispatches on ca_type: 1 uses client_id, 2 runs the face flow as client type 1 with the
     * stored login token, and 3 uses the key-state check. optInt gives 0 when ca_type is missing,
     * which reaches the unsupported branch.
     */
    fun verifyCert(activity: AppCompatActivity, param: JSONObject, success: (String) -> Unit) {
        when (param.optInt("ca_type")) {
            1 -> {
                val clientId = param.optString("client_id")
                ywxCert(activity, clientId, success)
            }
            // For client type 1, hasStamp and number are not consulted by the flow, so true and an
            // empty number are passed.
            2 -> gzCert(activity, LoginManager.api_token, 1, true, "", success)
            3 -> bjCert(activity, success)
            else -> {
                ToastUtil.showToast(activity, "不支持的CA类型")
                success("")
            }
        }
    }

    /**
     * Same ca_type dispatch as verifyCert, reading the fields each signer needs. For example,
     * {"ca_type":1,"client_id":"c","unique_id":"u"} signs the one-element list ["u"].
     */
    fun signPrescription(activity: Activity, param: JSONObject, success: (String) -> Unit) {
        when (param.optInt("ca_type")) {
            1 -> {
                val clientId = param.optString("client_id")
                val uniqueId = param.optString("unique_id")
                ywxSign(activity, clientId, listOf(uniqueId), success)
            }
            2 -> gzSign(activity, success)
            3 -> {
                val msspId = param.optString("mssp_id")
                val signId = param.optString("sign_id")
                val groupId = param.optString("group_id")
                bjSign(activity, msspId, signId, groupId, success)
            }
            else -> {
                // Unknown types show a toast and report an empty string so the caller still gets
                // an answer.
                ToastUtil.showToast(activity, "不支持的CA类型")
                success("")
            }
        }
    }

}
