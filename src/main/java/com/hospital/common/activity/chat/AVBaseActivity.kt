/*
 * Runs one audio or video call between two accounts. A signalling service carries the invites and
 * an RTC engine carries the media. start() picks the audio or video screen from chatType. onCreate
 * registers the RTC callback and the signalling observer, and onDestroy removes both and leaves
 * the channel whose id is kept in AppManager. The calling side uses call() and waits for ACCEPT,
 * REJECT, CANCEL_INVITE or a busy control event, while the called side uses receive(); both then
 * join an RTC room named by getRoomId(). onUserJoined starts a one-second countdown, and ending
 * paths report a ChatState through stateChange and call exit(), while a relogin message finishes
 * the screen directly.
 */
package com.hospital.common.activity.chat

import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import com.blankj.rxbus.RxBus
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.Msg
import com.hospital.common.http.Api
import com.hospital.common.util.AVChatSoundPlayer
import com.hospital.common.util.TimeUtils
import com.netease.lava.nertc.sdk.NERtcCallback
import com.netease.lava.nertc.sdk.NERtcEx
import com.netease.lava.nertc.sdk.video.NERtcRemoteVideoStreamType
import com.netease.lava.nertc.sdk.video.NERtcVideoView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.avsignalling.SignallingService
import com.netease.nimlib.sdk.avsignalling.SignallingServiceObserver
import com.netease.nimlib.sdk.avsignalling.builder.CallParamBuilder
import com.netease.nimlib.sdk.avsignalling.builder.InviteParamBuilder
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType
import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType
import com.netease.nimlib.sdk.avsignalling.event.CanceledInviteEvent
import com.netease.nimlib.sdk.avsignalling.event.ChannelCommonEvent
import com.netease.nimlib.sdk.avsignalling.event.ControlEvent
import com.netease.nimlib.sdk.avsignalling.event.InviteAckEvent
import com.netease.nimlib.sdk.avsignalling.model.ChannelFullInfo
import com.vise.log.ViseLog
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Subclasses set stateChange, chatTimeOut and videoStart and supply localRenderer and
 * remoteRenderer; this class drives the call and reports to them through those callbacks.
 */
abstract class AVBaseActivity : BaseActivity() {
    companion object {
        /**
         * chatType 2 opens AudioActivity; any other value, including 3 for video, opens
         * VideoActivity. ChatData travels as a Serializable extra under "chat_data".
         */
        fun start(activity: Activity, chat_data: ChatData) {
            val intent = Intent(activity, if (chat_data.chatType == 2)
                AudioActivity::class.java else VideoActivity::class.java)
            intent.putExtra("chat_data", chat_data)
            activity.startActivity(intent)
        }
    }

    /**
     * Read once, on first use, from the extra that start() puts, so the screen must be launched
     * with that extra or this cast fails.
     */
    protected val chatData: ChatData by lazy { intent.getSerializableExtra("chat_data") as ChatData }

    /**
     * For video calls the subclass must set localRenderer before call() or receive(), which bind
     * the local preview to it; remoteRenderer is bound in onUserVideoStart and upToFront.
     */
    protected var localRenderer: NERtcVideoView? = null
    protected var remoteRenderer: NERtcVideoView? = null
    /** The RTC uid of the other party's video, once it starts. */
    protected var remoteUid = 0L
    /**
     * This timer is cold, so each subscribe starts a fresh 60-second wait. call() arms it, and
     * ACCEPT, REJECT or busy dispose it; if it fires first, the invite is cancelled.
     */
    private val callTimer = Observable.timer(60, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
    private var callTimerDisposable: Disposable? = null
    /**
     * Delay that exit() puts between the last state report and finish().
     */
    private val destroyTimer = Observable.timer(2, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
    private var destroyTimerDisposable: Disposable? = null

    /**
     * Receives the display text from getChatState and the state itself; while it is null, state
     * reports are skipped.
     */
    protected var stateChange: ((msg: String, type: ChatState) -> Unit)? = null
    /**
     * Gets the elapsed-time text and the seconds left on every tick of chatTimer.
     */
    protected var chatTimeOut: ((chatTime: String, remainTime: Long) -> Unit)? = null
    /** Runs when the other party's video starts, after it is bound to this screen. */
    protected var videoStart: ((uid: Long) -> Unit)? = null

    /**
     * Emits 0, 1, 2 ... once per second on the main thread. chatTimerDisposable becomes non-null
     * once onUserJoined subscribes, and hungUpOrCancel and hungUpOrReject read that as the call
     * having started.
     */
    val chatTimer: Observable<Long> = Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
    var chatTimerDisposable: Disposable? = null

    /**
     * On the calling side the states are calling, acceptCall, rejectCall, busy and offline; on the
     * receiving side they are waitingAccept, accept, reject and cancelCall.
     */
    enum class ChatState {
        calling, cancel, rejectCall, acceptCall, busy, offline, inCall,
        waitingAccept, accept, reject, cancelCall,
        permissionDeny, error, timeOut, exit
    }

    /**
     * Maps each state to a fixed display text. The when has no else branch, so a new state needs
     * its own text here.
     */
    internal fun getChatState(state: ChatState): String {
        return when (state) {
            ChatState.calling -> "正在呼叫中..."
            ChatState.cancel -> "取消拨打"
            ChatState.rejectCall -> "对方拒绝"
            ChatState.acceptCall -> "对方同意"
            ChatState.busy -> "对方忙"
            ChatState.offline -> "对方离线"
            ChatState.inCall -> "通话中..."
            ChatState.waitingAccept -> "等待接听中..."
            ChatState.accept -> "已同意"
            ChatState.reject -> "已拒绝"
            ChatState.cancelCall -> "对方取消"
            ChatState.permissionDeny -> "权限受限"
            ChatState.error -> "通话异常"
            ChatState.timeOut -> "时长不足"
            ChatState.exit -> "通话结束"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wakeUpAndUnlock(this)
        ViseLog.d(intent.extras)
        // Subscribed with this activity as the subscriber; a relogin message closes the screen at
        // once, without going through exit().
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg) {
                if (msg.what == Msg.MSG_RELOGIN) {
                    finish()
                }
            }
        })
        // type 2 is the receiving side. It shows the waiting state and rings until onUserJoined,
        // cancel() or onDestroy stops the player.
        if (chatData.type == 2) {
            stateChange?.invoke(getChatState(ChatState.waitingAccept), ChatState.waitingAccept)
            AVChatSoundPlayer.instance().play(AVChatSoundPlayer.RingerTypeEnum.RING)
        }
        // Registers neRtcCallback, so the RTC events below reach this screen; the engine is
        // released in onDestroy.
        NERtcEx.getInstance().init(this, AppManager.nimAppKey, neRtcCallback, null)
        // true adds onlineObserver; onDestroy passes the same instance with false to remove it.
        NIMClient.getService(SignallingServiceObserver::class.java).observeOnlineNotification(onlineObserver, true)
    }

    /**
     * If the screen is off, a bright wake lock with ACQUIRE_CAUSES_WAKEUP turns it on. If the
     * keyguard is locked, window flags show the call above the lock screen and keep the screen on.
     */
    private fun wakeUpAndUnlock(context: Context) {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val isScreenOn = powerManager.isScreenOn
        if (!isScreenOn) {
            @SuppressLint("InvalidWakeLockTag") val wakelock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    or PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright")
            wakelock.acquire(10000)
            wakelock.release()
        }
        @SuppressLint("InvalidWakeLockTag") val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (km.isKeyguardLocked) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            @SuppressLint("InvalidWakeLockTag") val keyguardLock = km.newKeyguardLock("unLock")
            keyguardLock.disableKeyguard()
        }
    }

    /**
     * Back does not simply close the screen; it routes to handleHungUp, so the other side is told
     * through cancel, reject or the call ending.
     */
    override fun onBackPressed() {
        handleHungUp()
    }

    /**
     * Disposes all three timers first, so none of them fires cancel() or finish() during teardown.
     * It then stops ringing, leaves and releases the RTC engine, leaves and closes the signalling
     * channel, and clears AppManager.chatId.
     */
    override fun onDestroy() {
        callTimerDisposable?.dispose()
        callTimerDisposable = null
        destroyTimerDisposable?.dispose()
        destroyTimerDisposable = null
        chatTimerDisposable?.dispose()
        chatTimerDisposable = null
        AVChatSoundPlayer.instance().stop()
        NERtcEx.getInstance().leaveChannel()
        NERtcEx.getInstance().release()
        NIMClient.getService(SignallingService::class.java).leave(AppManager.chatId, true, null)
        NIMClient.getService(SignallingService::class.java).close(AppManager.chatId, true, null)
        NIMClient.getService(SignallingServiceObserver::class.java).observeOnlineNotification(onlineObserver, false)
        AppManager.chatId = ""
        super.onDestroy()
    }

    /**
     * Asks for the microphone, plus the camera when chatType is 3. success runs once permission is
     * granted; a denial reports permissionDeny and ends the call.
     */
    protected fun checkPermission(success: () -> Unit) {
        val tempList = arrayListOf<String>()
        tempList.addAll(Permission.Group.MICROPHONE)
        if (chatData.chatType == 3) {
            tempList.addAll(Permission.Group.CAMERA)
        }
        AndPermission.with(this@AVBaseActivity).runtime().permission(tempList.toTypedArray())
            .onGranted(object : Action<List<String>> {
                override fun onAction(data: List<String>) {
                    success.invoke()
                }
            }).onDenied(object : Action<List<String>> {
            override fun onAction(data: List<String>) {
                stateChange?.invoke(getChatState(ChatState.permissionDeny), ChatState.permissionDeny)
                exit()
            }
        }).start()
    }

    protected fun call() {
        // remain_time, business_id and module_type go to the other side as a JSON string in the
        // call's custom info.
        val info = JSONObject()
        info.put("remain_time", chatData.remainTime)
        info.put("business_id", chatData.businessId)
        info.put("module_type", chatData.moduleType)
        // chatType 3 asks for a VIDEO channel and anything else for AUDIO; the same "1" is passed
        // to every InviteParamBuilder below.
        val callParamBuilder = CallParamBuilder(if (chatData.chatType == 3) ChannelType.VIDEO else ChannelType.AUDIO, chatData.toAccId, "1")
                .customInfo(info.toString())
        NIMClient.getService(SignallingService::class.java).call(callParamBuilder).setCallback(object : RequestCallback<ChannelFullInfo> {
            override fun onSuccess(channel: ChannelFullInfo) {
                // The channel id is stored in AppManager, where receive(), reject(), cancel() and
                // onDestroy read it.
                AppManager.chatId = channel.channelId
                // The 60-second no-answer limit starts only after the channel exists, so cancel()
                // has a channel id to cancel.
                callTimerDisposable = callTimer.subscribe(object : Consumer<Long> {
                    override fun accept(t: Long?) {
                        cancel()
                    }
                })
            }

            override fun onFailed(code: Int) {
                // Code 10202 is mapped to offline; other failures and exceptions report an error.
                // Each ends the screen.
                if (code == 10202) {
                    stateChange?.invoke(getChatState(ChatState.offline), ChatState.offline)
                    exit()
                } else {
                    onException(null)
                }
            }

            override fun onException(exc: Throwable?) {
                stateChange?.invoke(getChatState(ChatState.error), ChatState.error)
                exit()
            }
        })
        // Ringing and the calling state start at once, without waiting for onSuccess.
        AVChatSoundPlayer.instance().play(AVChatSoundPlayer.RingerTypeEnum.RING)
        stateChange?.invoke(getChatState(ChatState.calling), ChatState.calling)
        // For video, the local preview runs while ringing, before any RTC room is joined.
        if (chatData.chatType == 3) {
            NERtcEx.getInstance().setupLocalVideoCanvas(localRenderer)
            NERtcEx.getInstance().startVideoPreview()
        }
    }

    /**
     * type 1 is the side that sent the invite, so it cancels, while other types reject. Either
     * path becomes a plain hang-up once the call has started.
     */
    protected fun handleHungUp() {
        if (chatData.type == 1) {
            hungUpOrCancel()
        } else {
            hungUpOrReject()
        }
    }

    protected fun hungUpOrCancel() {
        if (chatTimerDisposable == null) {
            cancel()
        } else {
            hungUp()
        }
    }

    protected fun hungUpOrReject() {
        if (chatTimerDisposable == null) {
            reject()
        } else {
            hungUp()
        }
    }

    /**
     * Accepts the invite and joins the signalling channel in one request, then joins the RTC room.
     * The caller joins on the ACCEPT event, so both sides must get the same name from getRoomId().
     */
    protected fun receive() {
        val params = InviteParamBuilder(AppManager.chatId, chatData.toAccId, "1")
        NIMClient.getService(SignallingService::class.java).acceptInviteAndJoin(params, 0)
        if (chatData.chatType == 3) {
            NERtcEx.getInstance().setupLocalVideoCanvas(localRenderer)
            NERtcEx.getInstance().startVideoPreview()
        }
        stateChange?.invoke(getChatState(ChatState.accept), ChatState.accept)
        // The current time in milliseconds is passed as this side's RTC uid.
        NERtcEx.getInstance().joinChannel(null, getRoomId(), System.currentTimeMillis())
    }

    /**
     * Example: moduleType 1 with businessId 42 gives "jiangxi_inquiry_42". A moduleType outside
     * 1..4 gives "jiangxi_" with nothing after it.
     */
    private fun getRoomId(): String {
        val businessFlag = "doctor_jiangxi_".split("_")[1]
        val moduleString = when (chatData.moduleType) {
            1 -> "inquiry_${chatData.businessId}"
            2 -> "aq_${chatData.businessId}"
            3 -> "prescription_${chatData.businessId}"
            4 -> "circle_${chatData.businessId}"
            else -> ""
        }
        return "${businessFlag}_$moduleString"
    }

    /**
     * Sends no signalling message itself; the RTC channel is left later, in onDestroy after
     * exit().
     */
    protected fun hungUp() {
        stateChange?.invoke(getChatState(ChatState.exit), ChatState.exit)
        exit()
    }

    /**
     * Tells the caller through rejectInvite, which handles it as a REJECT event. Unlike cancel(),
     * this does not stop the ring player here.
     */
    protected fun reject() {
        val params = InviteParamBuilder(AppManager.chatId, chatData.toAccId, "1")
        NIMClient.getService(SignallingService::class.java).rejectInvite(params)
        stateChange?.invoke(getChatState(ChatState.reject), ChatState.reject)
        exit()
    }

    /**
     * Stops the ring, withdraws the invite (the other side gets CANCEL_INVITE), reports cancel and
     * ends the call. The 60-second callTimer also runs this.
     */
    protected fun cancel() {
        AVChatSoundPlayer.instance().stop()
        val params = InviteParamBuilder(AppManager.chatId, chatData.toAccId, "1")
        NIMClient.getService(SignallingService::class.java).cancelInvite(params)
        stateChange?.invoke(getChatState(ChatState.cancel), ChatState.cancel)
        exit()
    }

    internal fun exit() {
        if (AppManager.appType == 2) {
            if (chatData.businessId > 0 && chatTimerDisposable != null && "doctor_jiangxi_" == "doctor_youyi_") {
                Api.endChat(chatData.businessId) {}
            }
        }
        // An evaluation message is posted only when appType is 1, the business id is positive and
        // the countdown was started, which means the call reached the talking phase.
        if (AppManager.appType == 1) {
            if (chatData.businessId > 0 && chatTimerDisposable != null) {
                RxBus.getDefault().post(Msg(Msg.MSG_EVALUATION, chatData.businessId))
            }
        }
        // The countdown is stopped, but its reference stays set; the screen then finishes after
        // the 2-second destroyTimer.
        chatTimerDisposable?.dispose()
        destroyTimerDisposable = destroyTimer.subscribe(object : Consumer<Long> {
            override fun accept(t: Long?) {
                finish()
            }
        })
    }

    /**
     * ACCEPT joins the RTC room, while REJECT and busy end the call on the calling side.
     * CANCEL_INVITE ends it on the receiving side, and other event types are ignored.
     */
    private val onlineObserver = object : Observer<ChannelCommonEvent> {
        override fun onEvent(event: ChannelCommonEvent?) {
            ViseLog.d(event)
            when (event!!.eventType) {
                SignallingEventType.CANCEL_INVITE -> {
                    (event as CanceledInviteEvent).let {
                        stateChange?.invoke(getChatState(ChatState.cancelCall), ChatState.cancelCall)
                        exit()
                    }
                }
                SignallingEventType.ACCEPT -> {
                    (event as InviteAckEvent).let {
                        callTimerDisposable?.dispose()
                        stateChange?.invoke(getChatState(ChatState.acceptCall), ChatState.acceptCall)
                        // The caller joins the RTC room only now; the call counts as started
                        // later, when onUserJoined sees the other party.
                        NERtcEx.getInstance().joinChannel(null, getRoomId(), System.currentTimeMillis())
                    }
                }
                SignallingEventType.REJECT -> {
                    (event as InviteAckEvent).let {
                        callTimerDisposable?.dispose()
                        stateChange?.invoke(getChatState(ChatState.rejectCall), ChatState.rejectCall)
                        exit()
                    }
                }
                SignallingEventType.CONTROL -> {
                    (event as ControlEvent).let {
                        // customInfo is parsed as JSON. A missing "type" reads as 0 and is
                        // ignored.
                        val jsonObject = JSONObject(it.customInfo)
                        // type 100: the callee is busy
                        when (jsonObject.optInt("type")) {
                            100 -> {
                                callTimerDisposable?.dispose()
                                stateChange?.invoke(getChatState(ChatState.busy), ChatState.busy)
                                exit()
                            }
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    private val neRtcCallback = object : NERtcCallback {
        override fun onJoinChannel(result: Int, channelId: Long, elapsed: Long) {
            // Local video is turned on only for video calls, and only when joining succeeded with
            // result 0.
            if (chatData.chatType == 3 && result == 0) {
                NERtcEx.getInstance().enableLocalVideo(true)
            }
        }

        override fun onLeaveChannel(p0: Int) {
        }

        override fun onClientRoleChange(p0: Int, p1: Int) {
        }

        // The other party appearing in the room marks the call as started. Ringing stops, and the
        // countdown replaces any earlier one.
        override fun onUserJoined(p0: Long) {
            AVChatSoundPlayer.instance().stop()
            stateChange?.invoke(getChatState(ChatState.inCall), ChatState.inCall)
            chatTimerDisposable?.dispose()
            chatTimerDisposable = chatTimer.subscribe(object : Consumer<Long> {
                override fun accept(t: Long?) {
                    // Example: remainTime 5 gives 300 seconds left at tick 0. At tick 300 the
                    // value reaches 0, which reports timeOut and ends the call.
                    val remainSecond = (chatData.remainTime * 60 - t!!)
                    chatTimeOut?.invoke(t.let {
                        // The elapsed seconds become milliseconds, are shifted by a fixed 16 hours
                        // and are formatted with TIME_SDF.
                        TimeUtils.milliseconds2String(it * 1000 + 60 * 60 * 16 * 1000.toLong(), TimeUtils.TIME_SDF)
                    }, remainSecond)
                    if (remainSecond <= 0) {
                        stateChange?.invoke(getChatState(ChatState.timeOut), ChatState.timeOut)
                        exit()
                    }
                }
            })
        }

        // The other party leaving the room ends the call on this side as well.
        override fun onUserLeave(p0: Long, p1: Int) {
            stateChange?.invoke(getChatState(ChatState.exit), ChatState.exit)
            exit()
        }

        override fun onUserAudioStart(p0: Long) {
        }

        override fun onUserAudioStop(p0: Long) {
        }

        override fun onUserVideoStart(uid: Long, maxProfile: Int) {
            remoteUid = uid
            NERtcEx.getInstance().setupRemoteVideoCanvas(remoteRenderer, uid)
            // Subscribes to the high-quality stream; onUserVideoStop unsubscribes from the same
            // stream type.
            NERtcEx.getInstance().subscribeRemoteVideoStream(uid, NERtcRemoteVideoStreamType.kNERtcRemoteVideoStreamTypeHigh, true)
            videoStart?.invoke(uid)
        }

        override fun onUserVideoStop(uid: Long) {
            NERtcEx.getInstance().subscribeRemoteVideoStream(uid, NERtcRemoteVideoStreamType.kNERtcRemoteVideoStreamTypeHigh, false)
        }

        override fun onDisconnect(p0: Int) {
        }

    }

    /** Back in front from the floating window: the remote video returns to this screen. */
    protected fun upToFront() {
        // Does nothing while remoteRenderer is null, and before any remote video has started
        // remoteUid is still 0.
        remoteRenderer?.let { NERtcEx.getInstance().setupRemoteVideoCanvas(it, remoteUid) }
    }
}
