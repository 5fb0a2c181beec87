/*
 * Connects a BridgeWebView page to native features. registerHandlers binds named JavaScript
 * handlers for payment, chat, login, sharing, live video, certificates, files and device info. It
 * also subscribes to RxBus so that native events reach the page through callHandler, mostly as
 * goToPage routes. Login goes through doLogin, which checks for an app update, logs into the NIM
 * service and, on success, sets the JPush alias and tags and registers two NIM observers; logout
 * and destroy undo that setup. The observers post RxBus messages that the registerHandlers
 * subscription turns into page actions, so registerHandlers must run before those events can reach
 * the page.
 */
package com.hospital.common.webview

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.content.Intent
import cn.jiguang.share.android.api.JShareInterface
import cn.jiguang.share.android.api.ShareParams
import cn.jiguang.share.qqmodel.QQ
import cn.jiguang.share.weibo.SinaWeibo
import cn.jiguang.share.wechat.Wechat
import cn.jiguang.share.wechat.WechatMoments
import cn.jpush.android.api.JPushInterface
import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.chiclam.android.updater.FileDownloadManager
import com.chiclam.android.updater.Updater
import com.chiclam.android.updater.UpdaterConfig
import com.chiclam.android.util.UpdaterUtils
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.google.gson.Gson
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.activity.MainActivity
import com.hospital.common.activity.UrlActivity
import com.hospital.common.activity.ca.CAManager
import com.hospital.common.activity.chat.AVBaseActivity
import com.hospital.common.activity.chat.ChatData
import com.hospital.common.activity.chat.InquiryQuestionActivity
import com.hospital.common.activity.chat.MultiAVChatActivity
import com.hospital.common.activity.chat.ReviewConsultationActivity
import com.hospital.common.activity.chat.SimpleChatActivity
import com.hospital.common.activity.chat.TextConsultationActivity
import com.hospital.common.activity.chat.TransferConsultationActivity
import com.hospital.common.activity.live.VideoLiveActivity
import com.hospital.common.activity.live.VideoLivePlayerActivity
import com.hospital.common.activity.qrcode.ScannerActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.CertManager
import com.hospital.common.common.DownloadManager
import com.hospital.common.common.LocationManager
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.dialog.MessageDialog
import com.hospital.common.dialog.NotificationDialog
import com.hospital.common.dialog.ShareDialog
import com.hospital.common.entry.DoctorDetail
import com.hospital.common.entry.TeamChatData
import com.hospital.common.http.Api
import com.hospital.common.pay.PayUtils
import com.hospital.common.util.AntiShakeUtils
import com.hospital.common.util.AppUtils
import com.hospital.common.util.CacheUtil
import com.hospital.common.util.ImageUtils
import com.hospital.common.util.SPUtils
import com.hospital.common.util.ScreenUtils
import com.hospital.common.util.TimeUtils
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.AuthServiceObserver
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.vise.log.ViseLog
import com.yanzhenjie.permission.AndPermission
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject

/**
 * Holds the host MainActivity and its WebView for its whole life. Every handler starts activities,
 * shows dialogs or calls back into the page through these two references.
 */
class MyJavaScriptHandler(
        internal val activity: MainActivity,
        internal val bdWebView: BridgeWebView
) {
    /**
     * Registers every JavaScript handler and the RxBus subscription. It should run once per
     * instance, because the RxBus subscription is keyed on this object and destroy removes only
     * that one key.
     */
    fun registerHandlers() {
        /*** 支付*/
        bdWebView.registerHandler("pay") { data, callBackFunction ->
            val jSONObject = JSONObject(data)
            ViseLog.d(jSONObject.toString())
            /*** PAY_WX: 1    PAY_ALI: 2    PAY_BALANCE: 3*/
            val payWay = jSONObject.getInt("payType")
            val content = jSONObject["data"]
            // PayUtils reports a boolean result. On success, any chat described in chatData is
            // opened first, then the page is routed to path, and then the page receives "success".
            // On failure the page only receives an empty string.
            PayUtils.pay(activity, payWay, content.toString()) {
                if (it) {
                    if (jSONObject.has("chatData")) {
                        val chatData = jSONObject.getJSONObject("chatData")
                        startChat(chatData)
                    }
                    if (jSONObject.has("path")) {
                        bdWebView.callHandler("goToPage", jSONObject.getString("path"), null)
                    }
                    callBackFunction?.onCallBack("success")
                } else {
                    callBackFunction?.onCallBack("")
                }
            }
        }
        /*** 聊天*/
        bdWebView.registerHandler("chat") { data, callBackFunction ->
            val jSONObject = JSONObject(data)
            startChat(jSONObject)
            callBackFunction?.onCallBack("")
        }
        /*** 网易云多人聊天*/
        bdWebView.registerHandler("teamChat") { data, callBackFunction ->
            val jSONObject = JSONObject(data)
            ViseLog.d(jSONObject.toString())
            // Parses the same raw JSON twice: Gson fills TeamChatData for the activities, while
            // JSONObject reads fields that TeamChatData is not used for here.
            val teamChatData = Gson().fromJson<TeamChatData>(data, TeamChatData::class.java)
            var type = jSONObject.optInt("chat_type")
            // chat_type 2 or 3 opens the multi-party AV screen and 1 opens text consultation.
            // optInt returns 0 for a missing chat_type, and any other value launches nothing but
            // still answers the page.
            if (type in 2..3) {
                MultiAVChatActivity.start(activity, teamChatData)
            } else if (type == 1) {
                TextConsultationActivity.start(activity, teamChatData.is_sponsor, jSONObject.optInt("module_type"),
                        jSONObject.optString("room_id"), teamChatData.chat_id, teamChatData.account_list.toTypedArray())
            }
            callBackFunction?.onCallBack("")
        }
        /*** 清除缓存*/
        bdWebView.registerHandler("clearCache") { data, callBackFunction ->
            ViseLog.d("clearCache")
            CacheUtil.clearAllCache(activity)
            // Answers with a fixed "0KB" string instead of measuring again after clearing, so the
            // page can show an emptied cache size right away.
            callBackFunction?.onCallBack("0KB")
        }
        /*** 获取缓存大小*/
        bdWebView.registerHandler("getCacheSize") { data, callBackFunction ->
            ViseLog.d("getCacheSize")
            // Unlike most handlers, this one and appVersion call the callback without a null-safe
            // call.
            callBackFunction.onCallBack(CacheUtil.getTotalCacheSize(activity))
        }
        /*** 获取版本名称*/
        bdWebView.registerHandler("appVersion") { data, callBackFunction ->
            ViseLog.d("appVersion")
            callBackFunction.onCallBack(AppUtils.getVersionName(activity))
        }
        /*** 设置图片尺寸(width height)*/
        bdWebView.registerHandler("setImageParam") { data, callBackFunction ->
            val jSONObject = JSONObject(data)
            val width = jSONObject.getInt("width")
            val height = jSONObject.getInt("height")
            // The crop flag is set only for square sizes. For example, 200 by 200 enables
            // cropping, while 300 by 200 sets the output size without cropping.
            ImageUtils.setOutXY(width, height)
            ImageUtils.setCrop(width == height)
            callBackFunction?.onCallBack("")
        }
        /*** 打开外部链接*/
        bdWebView.registerHandler("goPath") { data, callBackFunction ->
            if (!data.isNullOrEmpty()) {
                ViseLog.d(data)
                val intent = Intent(activity, UrlActivity::class.java)
                intent.putExtra("url", data)
                activity.startActivity(intent)
            }
            callBackFunction?.onCallBack("")
        }
        /*** 登录*/
        bdWebView.registerHandler("login") { data, callBackFunction ->
            val jSONObject = JSONObject(data)
            ViseLog.d(jSONObject.toString())
            val accid = jSONObject.getString("accid")
            val yx_token = jSONObject.getString("yx_token")
            // Credentials are stored and saved before the NIM login even starts. The success
            // lambda passed to doLogin writes the same values again once NIM login succeeds.
            LoginManager.api_token = jSONObject.getString("api_token")
            LoginManager.api_id = jSONObject.getInt("id")
            // h_id is only read when appType is 2. With optInt, a missing h_id is stored as 0.
            if (AppManager.appType == 2) {
                LoginManager.h_id = jSONObject.optInt("h_id")
            }
            LoginManager.yx_account = accid
            LoginManager.yx_token = yx_token
            LoginManager.saveInfo(activity)
            doLogin(jSONObject.getInt("id"), accid, yx_token) {
                LoginManager.api_token = jSONObject.getString("api_token")
                LoginManager.api_id = jSONObject.getInt("id")
                if (AppManager.appType == 2) {
                    LoginManager.h_id = jSONObject.optInt("h_id")
                }
                LoginManager.yx_account = accid
                LoginManager.yx_token = yx_token
                LoginManager.saveInfo(activity)
            }
            // The page is answered right away with an empty string, before NIM login finishes, so
            // the callback says nothing about whether login worked.
            callBackFunction?.onCallBack("")
        }
        /*** 登出*/
        bdWebView.registerHandler("logout") { _, callBackFunction ->
            ViseLog.d("logout")
            logout()
            callBackFunction?.onCallBack("")
        }
        /*** 扫描*/
        bdWebView.registerHandler("openQRCodeScanner") { _, callBackFunction ->
            ViseLog.d("openQRCodeScanner")
            activity.startActivity(Intent(activity, ScannerActivity::class.java))
            callBackFunction?.onCallBack("")
        }
        /*** 证书认证*/
        bdWebView.registerHandler("certAuth") { data, callBackFunction ->
            val jSONObject = JSONObject(data)
            ViseLog.d("certAuth---$data")
            // The certificate flow fetches h_id first and hands it to CertManager before starting
            // the certification UI with the name and ID card fields from the page.
            Api.getHId({
                CertManager.setHId((it as Map<*, *>)["h_id"].toString())
                val name = jSONObject.optString("name")
                val cardId = jSONObject.optString("id_card")
                CertManager.cert(activity, name, cardId)
                // Subscribes with the page callback itself as the RxBus key and waits for
                // MSG_AUTH_RESULT. An obj of 1 answers "1" and any other int answers "0". Other
                // message types leave the subscription in place.
                RxBus.getDefault().subscribe(callBackFunction, RxBus.Callback<Msg> { msg ->
                    if (msg.what == Msg.MSG_AUTH_RESULT) {
                        if ((msg.obj as Int) == 1) {
                            callBackFunction?.onCallBack("1")
                        } else {
                            callBackFunction?.onCallBack("0")
                        }
                        // Unregistering after the first auth result keeps a later certAuth call
                        // from also answering this old callback.
                        RxBus.getDefault().unregister(callBackFunction)
                    }
                })
            })
        }
        /*** 状态栏高度*/
        bdWebView.registerHandler("getStatusBarHeight") { _, callBackFunction ->
            ViseLog.d("getStatusBarHeight")
            // The status bar height is converted from pixels to dip before being sent as a string,
            // so the page gets a value in its own layout units.
            callBackFunction?.onCallBack(
                    ScreenUtils.px2dip(
                            activity,
                            ScreenUtils.getStatusHeight(activity)
                    )
                            .toString()
            )
        }
        /*** 改变状态栏文字颜色*/
        bdWebView.registerHandler("setStatusBarStyle") { value, callBackFunction ->
            ViseLog.d("setStatusBarStyle")
            // Only the exact string "1" turns on dark status bar text. Any other value, including
            // null, sets light text.
            ImmersionBar.with(activity).statusBarDarkFont(value == "1").init()
            callBackFunction?.onCallBack("")
        }
        /*** 视频直播*/
        bdWebView.registerHandler("videoLive") { data, callBackFunction ->
            ViseLog.d(data)
            val jsonObject = JSONObject(data)
            val isAnchor = jsonObject.optBoolean("is_anchor")
            // is_anchor true opens the broadcasting screen and false or missing opens the player.
            // Both read the same five fields with opt getters, so missing fields become 0 or an
            // empty string. Only the player also gets live_start_time converted to milliseconds.
            if (isAnchor) {
                val live_id = jsonObject.optInt("live_id")
                val room_id = jsonObject.optString("room_id")
                val anchor_accid = jsonObject.optString("anchor_accid")
                val anchor_id = jsonObject.optInt("anchor_id")
                val rtmp_url = jsonObject.optString("rtmp_url")
                VideoLiveActivity.startVideoLive(
                        activity,
                        live_id,
                        room_id,
                        anchor_accid,
                        anchor_id,
                        rtmp_url
                )
            } else {
                val live_id = jsonObject.optInt("live_id")
                val room_id = jsonObject.optString("room_id")
                val anchor_accid = jsonObject.optString("anchor_accid")
                val anchor_id = jsonObject.optInt("anchor_id")
                val rtmp_url = jsonObject.optString("rtmp_url")
                VideoLivePlayerActivity.joinVideoLive(
                        activity,
                        live_id,
                        room_id,
                        anchor_accid,
                        anchor_id,
                        rtmp_url,
                        TimeUtils.string2Milliseconds(jsonObject.optString("live_start_time"))
                )
            }
            callBackFunction?.onCallBack("")
        }
        /*** 打电话*/
        bdWebView.registerHandler("callPhone") { data, callBackFunction ->
            AndPermission.with(activity)
                    .runtime()
                    .permission("android.permission.CALL_PHONE")
                    .onGranted {
                        val intent = Intent(Intent.ACTION_CALL)
                        intent.data = Uri.parse("tel:$data")
                        // 需要在manifest文件中声明拨号权限
                        activity.startActivity(intent)
                    }
                    .onDenied {
                        ToastUtil.showToast(activity, "缺少相关权限")
                    }
                    .start()
            // The page is answered immediately, before the permission result, so the callback does
            // not report whether a call was made.
            callBackFunction?.onCallBack("")
        }
        /*** 分享*/
        bdWebView.registerHandler("share") { data, callBackFunction ->
            ShareDialog(activity) { index: Int ->
                val jSONObject = JSONObject(data)
                var shareName = ""
                val shareParams = ShareParams().apply {
                    this.shareType = 3
                    this.title = jSONObject.getString("title")
                    this.text = jSONObject.getString("summary")
                    this.url = jSONObject.getString("herf")
                }
                // Indexes 1 to 4 select QQ, Wechat, WechatMoments or SinaWeibo. Any other index
                // leaves shareName empty, so both share calls below are skipped.
                when (index) {
                    1 -> shareName = QQ.Name
                    2 -> shareName = Wechat.Name
                    3 -> shareName = WechatMoments.Name
                    4 -> shareName = SinaWeibo.Name
                    else -> {
                    }
                }
                // The thumbnail is loaded as a 96 by 96 bitmap. If loading fails, the share is
                // sent without imageData. If it succeeds, the target attaches the bitmap and then
                // shares, so exactly one of the two paths shares.
                Glide.with(activity).asBitmap()
                        .load(jSONObject.getString("imageUrl"))
                        .listener(object : RequestListener<Bitmap> {
                            override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Bitmap>,
                                    isFirstResource: Boolean
                            ): Boolean {
                                if (shareName.isNotEmpty()) {
                                    JShareInterface.share(shareName, shareParams, null)
                                }
                                return false
                            }

                            override fun onResourceReady(
                                    resource: Bitmap?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                            ): Boolean {
                                // Returning false lets Glide still deliver the bitmap to the
                                // SimpleTarget below. Returning true would consume it and the
                                // share with image would never run.
                                return false
                            }
                        }).into(object : SimpleTarget<Bitmap>(96, 96) {
                    override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                    ) {
                        shareParams.imageData = resource
                        if (shareName.isNotEmpty()) {
                            JShareInterface.share(shareName, shareParams, null)
                        }
                    }
                })
            }.show()
            // The page is answered as soon as the dialog is shown, regardless of which platform is
            // chosen or whether sharing happens.
            callBackFunction?.onCallBack("")
        }
        /*** bar切换*/
        bdWebView.registerHandler("tabChange") { data, callBackFunction ->
            if (data == null)
                return@registerHandler
            activity.tabChange(Integer.parseInt(data))
            callBackFunction?.onCallBack("")
        }
        /*** 获取位置信息*/
        bdWebView.registerHandler("getLocation") { data, callBackFunction ->
            LocationManager.getLocation(activity) {
                // The page is answered only when LocationManager delivers a result, and with
                // whatever string it supplies.
                callBackFunction?.onCallBack(it)
            }
        }
        /*** web关闭*/
        bdWebView.registerHandler("finish") { data, callBackFunction ->
            ViseLog.d("finish")
            activity.finish()
            callBackFunction?.onCallBack("")
        }
        /*** 签名处方笺*/
        bdWebView.registerHandler("signPrescription") { data, callBackFunction ->
            ViseLog.d("signPrescription")
            ViseLog.d(data)
            // The whole request JSON goes to CAManager, and its result string is passed straight
            // back to the page. The verifyCert handler below follows the same pattern.
            CAManager.signPrescription(activity, JSONObject(data)) {
                callBackFunction?.onCallBack(it)
            }
        }
        /*** 验证签名*/
        bdWebView.registerHandler("verifyCert") { data, callBackFunction ->
            ViseLog.d("verifyCert")
            ViseLog.d(data)
            CAManager.verifyCert(activity, JSONObject(data)) {
                callBackFunction?.onCallBack(it)
            }
        }
        /*** 打开文件 */
        bdWebView.registerHandler("openFile") { data, callBackFunction ->
            if (AntiShakeUtils.isInvalidClick(activity.window.decorView)) {

                return@registerHandler
            }
            // Only the length of the payload is logged, not its content, because openBase64File
            // receives the whole encoded file in this string.
            ViseLog.d("openFile->" + data.length)
            DownloadManager.openBase64File(activity, data)
            callBackFunction?.onCallBack("")
        }
        /*** 下载并打开文件 */
        bdWebView.registerHandler("download") { data, callBackFunction ->
            ViseLog.d("download->" + data)
            // The page gets the download result converted with toString once DownloadManager
            // reports back.
            DownloadManager.downloadAndOpen(activity, data){
                callBackFunction?.onCallBack(it.toString())
            }
        }
        // Events are handled on the main thread because they call into the WebView and show
        // dialogs. This subscription is keyed on this object, which is what destroy unregisters.
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), RxBus.Callback<Msg> {
            when (it.what) {
                Msg.MSG_RELOGIN -> {
                    // localStorage is cleared first, and the login route and dialog run in its
                    // completion callback, so the login page does not start with the stored page
                    // data. The onlineStatusObserver posts this message after logging out.
                    bdWebView.evaluateJavascript("localStorage.clear()") {
                        ViseLog.d("relogin")
                        bdWebView.callHandler("goToPage", "/login", null)
                        MessageDialog(activity, "该账号已在其他设备登录").show()
                    }
                }
                Msg.MSG_PRESCRIBE_LIST -> {// 问诊下载处方笺
                    bdWebView.callHandler("goToPage", "/recipe", null)
                }
                Msg.MSG_PAGE_INQUIRE -> {// 问诊详情
                    // as binds tighter than plus, so obj is cast before concatenation. For
                    // example, obj "17" gives /inquiredetail?id=17. A non-String obj throws
                    // ClassCastException.
                    bdWebView.callHandler("goToPage", "/inquiredetail?id=" + it.obj as String, null)
                }
                Msg.MSG_END_CONSULTATION -> {// 填写反馈信息
                    bdWebView.callHandler(
                        "goToPage",
                        "/fill-feedback?id=" + it.obj as String,
                        null
                    )
                }
                Msg.MSG_UPDATE_H5_UNREAD_COUNT -> {// 极光推送更新
                    bdWebView.callHandler("updateJiGuang", null, null)
                }
                Msg.MSG_PRESCRIBE -> {// 打开处方笺详情界面
                    bdWebView.callHandler(
                            "goToPage",
                            "/recipe-details?id=" + it.obj as Int,
                            null
                    )
                }
                Msg.MSG_PRESCRIPTION_DETAIL -> {// 打开处方详情界面
                    bdWebView.callHandler(
                            "goToPage",
                            "/prescriptionDetails?id=" + it.obj as Int + "&canGoBack=true",
                            null
                    )
                }
                Msg.MSG_CONSULTATION_DETAIL -> {// 图文会诊
                    // obj is a list whose first element is the type and second is the id. For
                    // example, [2, 15] routes to consultation-details?type=2&id=15. A list shorter
                    // than two elements throws.
                    val listRoute = it.obj as List<*>
                    bdWebView.callHandler(
                            "goToPage",
                            "consultation-details?type=" + listRoute[0] + "&id=" + listRoute[1],
                            null
                    )
                }
                Msg.MSG_DOCTOR_DETAIL -> {// 打开医生详情
                    bdWebView.callHandler(
                            "goToPage",
                            "/doctor-detail?id=" + it.obj as Int + "&canGoBack=true",
                            null
                    )
                }
                Msg.MSG_LIVE_LIST_UPDATE -> {//体征表格
                    // The current time is appended to the route as a query value, so each update
                    // produces a different URL for the same page.
                    bdWebView.callHandler("goToPage", "/medical?time=" + System.currentTimeMillis(), null)
                }
                Msg.MSG_ADD_FRIEND_UNREAD_COUNT_CHANGE, Msg.MSG_RECENT_CONTACT_UNREAD_COUNT_CHANGE -> {//未读消息
                    // Both unread events send the same sum. For example, 2 friend requests and 5
                    // contact messages send "7" to onFriendUnreadCountChange.
                    bdWebView.callHandler(
                            "onFriendUnreadCountChange",
                            (AppManager.unReadAddFriendCount + AppManager.unreadContactMsgCount).toString(),
                            null
                    )
                }
                Msg.MSG_EVALUATION -> {//满意度
                    bdWebView.callHandler(
                            "goToPage",
                            "/satisfaction?id=" + it.obj as Int,
                            null
                    )
                }
            }
        })
    }

    /**
     * Clears saved login data and closes the circle fragment. It then removes the JPush alias and
     * tags using the same sequence numbers doLogin set them with, unregisters both NIM observers
     * and finally logs out of NIM.
     */
    fun logout() {
        LoginManager.clearInfo(activity)
        this.activity.destoryCircleFragment()
        JPushInterface.deleteAlias(activity, 999)
        JPushInterface.cleanTags(activity, 888)
        // Passing false removes the observer registered in doLogin. This works because the same
        // field instance is passed both times.
        NIMClient.getService(AuthServiceObserver::class.java).observeOnlineStatus(
                onlineStatusObserver, false
        )
        NIMClient.getService(MsgServiceObserve::class.java)
                .observeReceiveMessage(incomingMessageObserver, false)
        AppManager.deInitActivity()
        NIMClient.getService(AuthService::class.java).logout()
    }

    /**
     * Tears down everything logout does except clearing login data and the NIM logout. It also
     * drops the RxBus subscription and then kills the app process, so it must be the last call
     * made on this handler.
     */
    fun destroy() {
        RxBus.getDefault().unregister(this)
        JPushInterface.deleteAlias(activity, 999)
        JPushInterface.cleanTags(activity, 888)
        NIMClient.getService(AuthServiceObserver::class.java).observeOnlineStatus(
                onlineStatusObserver, false
        )
        NIMClient.getService(MsgServiceObserve::class.java)
                .observeReceiveMessage(incomingMessageObserver, false)
        AppManager.deInitActivity()
        AppManager.killAppProcess()
    }

    /**
     * Dispatches a chat request by chatType: 99 opens the agent chat, 1 and 4 the question flow, 2
     * and 3 the audio or video consultation, 5 review, and 6 transfer. Any other type does
     * nothing. Repeated clicks are dropped by the anti-shake check.
     */
    fun startChat(chatData: JSONObject) {
        if (AntiShakeUtils.isInvalidClick(activity.window.decorView)) {
            return
        }
        ViseLog.d(chatData.toString())
        val chatType = chatData.getInt("chatType")
        when (chatType) {
            99 -> {
                Api.getAgent { agent ->
                    if (agent == null)
                        // A null agent from Api.getAgent opens nothing.
                        return@getAgent
                    SimpleChatActivity.start(
                            activity,
                            agent.id,
                            agent.accid,
                            agent.name,
                            if (agent.status == 1 && agent.cs_status == 1) 1 else 0
                    )
                }
            }
            1, 4 -> {
                InquiryQuestionActivity.start(
                        activity,
                        chatType,
                        chatData.getInt("to_id"),
                        chatData.getString("to_accid"),
                        chatData.optString("record_id"),
                        chatData.optString("question_id"),
                        chatData.optBoolean("is_record")
                )
            }
            2, 3 -> {//问诊
                if (AppManager.appType == 1) {
                    // With appType 1, the doctor's details are fetched first. If the private
                    // startChat returns false, because the doctor is online but has no record for
                    // this chatType, the details are fetched once more and checked again without a
                    // further retry.
                    val to_id = chatData["to_id"].toString()
                    Api.getDoctorDetail(to_id) {
                        if (!startChat(it!!, chatType, chatData)) {
                            Api.getDoctorDetail(to_id) {
                                startChat(it!!, chatType, chatData)
                            }
                        }
                    }
                }

                // With appType 2, the AV chat opens directly with the fixed duration instead of
                // checking the doctor's remaining time.
                if (AppManager.appType == 2) {
                    val record_id = chatData.optInt("record_id")
                    val accid = chatData.getString("to_accid")
                    AVBaseActivity.start(
                            activity, ChatData(
                            chatType,
                            1,
                            1,
                            record_id,
                            accid,
                            1000000 //默认问诊时长
                    )
                    )
                }
            }
            5 -> {//复诊
                // With a record_id, the review screen opens directly. Without one, the first entry
                // of the prescription list supplies the record id, and prescription state and id
                // are passed as 0.
                if (chatData.has("record_id")) {
                    val to_id = chatData.getInt("to_id")
                    val to_accid = chatData.getString("to_accid")
                    ReviewConsultationActivity.start(activity, to_id,
                            to_accid,
                            chatData.optInt("record_id"),
                            chatData.optInt("prescription_state"),
                            chatData.optInt("prescription_id")
                    )
                } else {
                    Api.getPrescriptionList(1, 1, 1) { data ->
                        if (data.data.isNullOrEmpty()) {
                            ToastUtil.showToast(activity, "复诊未开始")
                            return@getPrescriptionList
                        }
                        val to_id = chatData.getInt("to_id")
                        val to_accid = chatData.getString("to_accid")
                        ReviewConsultationActivity.start(
                                activity,
                                to_id,
                                to_accid,
                                data.data!![0].id, 0, 0
                        )
                    }

                }
            }
            6 -> {//转诊
                val to_id = chatData.getInt("to_id")
                val to_accid = chatData.getString("to_accid")
                TransferConsultationActivity.start(
                        activity,
                        to_id,
                        to_accid,
                        chatData.optInt("record_id")
                )
            }
        }

    }

    /**
     * Returns true when the caller should stop: either the doctor is offline (toast shown) or at
     * least one record matches chatType. Returns false only when the doctor is online and no
     * record type matches, which triggers the caller's single retry.
     */
    private fun startChat(doctor: DoctorDetail, chatType: Int, chatData: JSONObject): Boolean {
        if (doctor.ask_status != 1) {
            ToastUtil.showToast(activity, "对方不在线")
            return true
        }
        var is_inquire_type_exit = false
        // Every matching record is handled, not just the first. A record with time 0 or less shows
        // the time-insufficient toast, while a positive time opens AVBaseActivity with that time
        // as the duration.
        for (n in doctor.has_many_record) {
            if (n.type == chatType) {
                if (n.time <= 0) {//时长不足
                    ToastUtil.showToast(activity, "时长不足")
                } else {
                    val record_id = chatData.optInt("record_id")
                    val accid = chatData.getString("to_accid")
                    AVBaseActivity.start(
                            activity,
                            ChatData(
                                    chatType,
                                    1,
                                    1,
                                    record_id,
                                    accid,
                                    n.time
                            )
                    )
                }
                is_inquire_type_exit = true
            }
        }
        return is_inquire_type_exit
    }

    /**
     * Checks for an update before logging in. The success lambda runs only inside onSuccess, so
     * NIM login failures and exceptions are just logged and success never runs.
     */
    fun doLogin(id: Int, account: String, token: String, success: () -> Unit) {
        checkAppVersion()

        //通过云信账号和token进行登录
        val loginInfo = LoginInfo(account, token)

        val callback: RequestCallback<LoginInfo> = object : RequestCallback<LoginInfo> {
            override fun onSuccess(param: LoginInfo?) {
                ViseLog.d("云信手动登录成功.")
                var alias: String = ""
                // A non-zero versionType selects the test alias and tag. For example, id 12
                // becomes alias_12_test with tag debug, and with versionType 0 it becomes alias_12
                // with tag release.
                if (AppManager.versionType != 0) {//测试环境
                    alias = "alias_${id}_test"
                } else {
                    alias = "alias_${id}"
                }

                //极光
                JPushInterface.setAlias(activity, 999, alias) //设置别名

                //按环境区分推送标签
                var myTags = if (AppManager.versionType != 0) {
                    //测试环境推送
                    setOf("debug")
                } else {
                    //正式环境推送
                    setOf("release")
                }
                //极光推送设置tag
                JPushInterface.setTags(activity, 888, myTags)
                // Observers are registered only after a successful login. logout and destroy
                // remove these same instances.
                NIMClient.getService(AuthServiceObserver::class.java).observeOnlineStatus(
                        onlineStatusObserver, true
                )
                NIMClient.getService(MsgServiceObserve::class.java)
                        .observeReceiveMessage(incomingMessageObserver, true)
                AppManager.initActivity()
                AppManager.handleOutLinePushMessage()
                success()
            }

            override fun onFailed(code: Int) {
                ViseLog.d("云信登录失败,错误码:$code.")
            }

            override fun onException(exception: Throwable?) {
                ViseLog.d("云信登录失败,异常:${exception?.message}.")
            }
        }
        NIMClient.getService(AuthService::class.java).login(loginInfo).setCallback(callback)
    }

    /**
     * Being kicked by another client, or kicked out, logs out locally and then posts MSG_RELOGIN,
     * which the RxBus subscription turns into clearing localStorage, routing to /login and showing
     * a dialog.
     */
    private val onlineStatusObserver = Observer<StatusCode> { status ->
        ViseLog.d("在线状态:$status")
        if (status === StatusCode.KICK_BY_OTHER_CLIENT || status === StatusCode.KICKOUT) {
            logout()
            RxBus.getDefault().post(Msg(Msg.MSG_RELOGIN))
        }
    }
    /**
     * Any batch of incoming NIM messages posts a single MSG_UPDATE_H5_UNREAD_COUNT, which the
     * subscription forwards to the page as updateJiGuang.
     */
    private val incomingMessageObserver = Observer<List<IMMessage>> {
        RxBus.getDefault().post(Msg(Msg.MSG_UPDATE_H5_UNREAD_COUNT))
    }

    /**
     * A stored download id of -1 means none is recorded, so the app info is fetched. Otherwise the
     * fetch is skipped only while the system download is running, pending or paused, which avoids
     * starting a second APK download.
     */
    private fun checkAppVersion() {
        val localDownloadId = UpdaterUtils.getLocalDownloadId(activity)
        if (localDownloadId != -1L) {
            val downloadStatus =
                    FileDownloadManager.get()
                            .getDownloadStatus(activity, localDownloadId)
            // 下载未进行中时重新检查并下载
            if (downloadStatus != android.app.DownloadManager.STATUS_RUNNING
                    && downloadStatus != android.app.DownloadManager.STATUS_PENDING
                    && downloadStatus != android.app.DownloadManager.STATUS_PAUSED
            ) {
                downloadApk()
            }
        } else {
            downloadApk()
        }
    }

    private fun downloadApk() {
        Api.getAppInfo("1", AppManager.appType.toString()) {
            // A null html_version counts as 0. If the server's value is higher than the stored
            // one, the WebView cache is cleared and the new value saved. For example, stored 3 and
            // server 4 clears the cache once and stores 4.
            if ((it.html_version ?: 0) > SPUtils.getInt(activity, "html_version", 0)) {
                bdWebView.clearCache(true)
                SPUtils.putBase(activity, "html_version", it.html_version ?: 0)
            }
            // The update dialog appears only when the installed version code is below the server's
            // version. Only a listener type of 1 starts the APK download through Updater.
            if (AppUtils.getVersionCode(activity) < it.version) {
                val notificationDialog = NotificationDialog()
                val bundle = Bundle()
                bundle.putString("content", it.upgrade_point)
                bundle.putString("version_name", it.version_code)
                notificationDialog.setArguments(bundle)
                notificationDialog.withListener { type, dialog ->
                    if (type == 1) {
                        val config = UpdaterConfig.Builder(activity)
                                .setTitle(activity.getString(R.string.app_name))
                                .setDescription(activity.getString(R.string.system_download_description))
                                .setFileUrl(it.apk_url)
                                .setCanMediaScanner(true)
                                .setAllowedNetworkTypes(3)
                                .build()
                        Updater.get().showLog(false).download(config)
                    }
                }.show(activity.supportFragmentManager, "ConfirmDialog")
            }
        }
    }
}
