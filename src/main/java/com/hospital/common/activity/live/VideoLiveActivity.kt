/*
 * Runs the anchor's side of a live broadcast: it takes a live id, chat room id, anchor account,
 * anchor id and push URL from the intent, and streams camera and audio to that URL. When onCreate
 * finishes, the live is marked as state 1, and from that callback a one-second ticker updates the
 * elapsed time and the online count. The anchor's avatar loads, capture starts, a chat room
 * observer is registered and the room is entered. Incoming messages feed a capped list shown in
 * the RecyclerView, and gift tips play a centered animation. Leaving needs a confirmation, and
 * onDestroy undoes each setup step.
 */
package com.hospital.common.activity.live

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.gyf.barlibrary.BarHide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.ChatRoomManager
import com.hospital.common.common.Msg
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.http.Api
import com.hospital.common.other.SimpleRequestCallback
import com.netease.LSMediaCapture.lsLogUtil
import com.netease.LSMediaCapture.lsMediaCapture
import com.netease.LSMediaCapture.lsMessageHandler
import com.netease.LSMediaCapture.util.sys.TimeUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.chatroom.ChatRoomService
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.vise.log.ViseLog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.LinkedList
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_video_live.*

import org.json.JSONException
import org.json.JSONObject

class VideoLiveActivity : BaseActivity(), lsMessageHandler {

    /**
     * Lets only one gift animation run at a time; gifts that arrive while one is playing are
     * dropped, not queued.
     */
    private var isAnimShowing = false

    companion object {
        /**
         * The extra keys here must match the keys read by the lazy properties below.
         */
        fun startVideoLive(activity: Activity, live_id:Int, room_id: String, anchor_accid: String,anchor_id: Int, rtmp_url: String) {
            val intent = Intent(activity, VideoLiveActivity::class.java)
            intent.putExtra("live_id", live_id)
            intent.putExtra("room_id", room_id)
            intent.putExtra("anchor_accid", anchor_accid)
            intent.putExtra("anchor_id", anchor_id)
            intent.putExtra("rtmp_url", rtmp_url)
            activity.startActivity(intent)
        }
    }

    /**
     * Read from the intent on first access; a missing int extra gives 0.
     */
    private val liveId: Int by lazy { intent.getIntExtra("live_id", 0) }

    val roomId: String by lazy { intent.getStringExtra("room_id") }
    private val anchorAccid: String by lazy { intent.getStringExtra("anchor_accid") }
    private val anchorId: Int by lazy { intent.getIntExtra("anchor_id", 0) }
    private val rtmpUrl: String by lazy { intent.getStringExtra("rtmp_url") }
    /**
     * Assigned in initMediaCapture during onCreate; deInitMediaCapture in onDestroy depends on
     * that assignment having happened.
     */
    private lateinit var mLSMediaCapture : lsMediaCapture

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_live)
        // Hides the navigation bar; the ImmersionBar instance is destroyed in onDestroy.
        ImmersionBar.with(this)
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                .keyboardEnable(false).init()

        // The adapter holds the same messageList that the chat observer changes, so a notify call
        // is enough to show new messages.
        chatListRecyclerView.adapter = ChatRoomMsgAdapter(this, messageList)
        chatListRecyclerView.layoutManager = LinearLayoutManager(this)
        //更新直播间状态
        //直播中
        Api.updateLiveState(liveId, 1) {
            //页面显示计时器
            val liveStartTime = System.currentTimeMillis()
            // The ticker starts only after updateLiveState calls back, so time and count stay
            // unchanged until then. Ticks are 0, 1, 2 and on, so ticks 0, 10, 20 fetch room info:
            // the count refreshes at once, then every ten seconds.
            onlineUserCountDisposable = Observable.interval(1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        //防止频繁获取room信息 这里10次才获取一次
                        if (it % 10 == 0L) {
                            //获取在线人数
                            NIMClient.getService(ChatRoomService::class.java)
                                    .fetchRoomInfo(roomId)
                                    .setCallback(SimpleRequestCallback<ChatRoomInfo>("获取聊天室信息") { roomInfo ->
                                        liveNum.text = "人数  ${roomInfo.onlineUserCount}"
                                    })
                        }
                        // Elapsed time comes from the wall clock, not from the tick value; for
                        // example 3725000 ms gives 3725 seconds for secToTime.
                        liveDuringTime.text = TimeUtil.secToTime(((System.currentTimeMillis() - liveStartTime) / 1000).toInt())
                    }
        }

        close.setOnClickListener {
            // Sends the close button through the same confirmation dialog as the back key.
            onBackPressed()
        }
        //显示主播头像和名字
        AppManager.getUserInfoList(listOf(anchorAccid)) {
            // The safe calls keep a missing map entry for this account from throwing; name and
            // avatar are then passed as null.
            val userInfo = it[anchorAccid]
            Glide.with(this)
                    .load(userInfo?.avatar)
                    .placeholder(R.drawable.ic_head_image_p_44)
                    .into(anchorHeadImage)
            anchorName.text = userInfo?.name
        }
        //开启直播
        initMediaCapture()
        //注册监听
        NIMClient.getService(ChatRoomServiceObserver::class.java)
                .observeReceiveMessage(incomingChatRoomMsg, true)

        // The observer is registered before entering, so messages that arrive soon after entry
        // reach the handler.
        ChatRoomManager.enterChatRoom(roomId)

    }

    /**
     * Adds a temporary ImageView centered in mainLayout, plays anim_send_gift on it, and removes
     * it when the animation ends.
     */
    private fun animShowImage(resId: Int) {
        if (isAnimShowing) return
        isAnimShowing = true
        val imageView = ImageView(this)
        imageView.setImageResource(resId)
        mainLayout.addView(imageView, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        })
        val animation = AnimationUtils.loadAnimation(this, R.anim.anim_send_gift)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // The flag is cleared only here, so the next gift image can appear only after this
                // one finishes.
                mainLayout.removeView(imageView)
                isAnimShowing = false
            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })
        imageView.startAnimation(animation)
    }

    /**
     * 注册接收聊天室消息观察者
     */
    private val incomingChatRoomMsg = object : Observer<List<ChatRoomMessage>> {
        // Handles one batch of messages: content messages are appended, gift tips are animated and
        // notifications are logged, and the list refreshes once per batch.
        override fun onEvent(messages: List<ChatRoomMessage>) {
            var needUpdate = false
            messages.forEach {
                if (it.msgType.isContentMsgType()) {
                    // Capped at 200: before the 201st message is added, the oldest is removed, so
                    // the list never holds more than 200.
                    if (messageList.size == 200) {
                        messageList.removeFirst()
                    }
                    messageList.add(it)
                    needUpdate = true
                }
                //处理礼物消息
                if (it.msgType == MsgTypeEnum.tip) {
                    // Content that is not valid JSON is skipped. optInt returns 0 for a
                    // missing key, so only type 1000 with gift_id 1 to 4 shows an image.
                    if (!it.content.isNullOrEmpty()) {
                        // return@forEach skips only this message; the rest of the batch is still
                        // processed.
                        val json = try { JSONObject(it.content) } catch (e: JSONException) { return@forEach }
                        ViseLog.d(it.content)
                        if (json.optInt("type") == Msg.TIP_SEND_GIFT) {
                            when (json.optInt("gift_id")) {
                                1 -> {
                                    animShowImage(R.mipmap.ic_jiangzhang)
                                }
                                2 -> {
                                    animShowImage(R.mipmap.ic_jiangbei)
                                }
                                3 -> {
                                    animShowImage(R.mipmap.ic_jiangzhuang)
                                }
                                4 -> {
                                    animShowImage(R.mipmap.ic_jinqi)
                                }
                            }
                        }
                    }
                }

                if (it.msgType == MsgTypeEnum.notification) {
                    ViseLog.d(it)
                }
            }
            // needUpdate means at least one message was added, so size - 1 is a valid index;
            // scrolling there shows the newest message.
            if (needUpdate) {
                // Removals at the head shift every position, so the whole list is rebound rather
                // than one inserted item.
                chatListRecyclerView.adapter?.notifyDataSetChanged()
                chatListRecyclerView.scrollToPosition(messageList.size - 1)
            }

        }
    }

    /**
     * Only these four types go into the chat list; tip and notification messages are handled
     * separately in the observer.
     */
    private fun MsgTypeEnum.isContentMsgType(): Boolean {
        return this == MsgTypeEnum.text ||
                this == MsgTypeEnum.image ||
                this == MsgTypeEnum.audio ||
                this == MsgTypeEnum.location
    }

    /**
     * Set only inside the updateLiveState callback, so it may still be null at destroy; hence the
     * safe call.
     */
    private var onlineUserCountDisposable: Disposable? = null

    /**
     * LinkedList makes removeFirst cheap when the cap is reached; the adapter shares this same
     * instance.
     */
    val messageList = LinkedList<ChatRoomMessage>()

    /**
     * Capture SDK events reach here, since this activity is registered as its message handler, and
     * all of them are ignored.
     */
    override fun handleMessage(what: Int, obj: Any?) {

    }

    /**
     * Order matters: the SDK is built from params, preview starts into neteaseView at HIGH
     * quality, then an audio-video RTMP_AND_MP4 stream is set up for rtmpUrl, and only then does
     * pushing start.
     */
    private fun initMediaCapture(){
        val captureParams = lsMediaCapture.LsMediaCapturePara()
        captureParams.setContext(this.applicationContext)
        captureParams.setMessageHandler(this)
        captureParams.setLogLevel(lsLogUtil.LogLevel.INFO)
        captureParams.setUploadLog(false)

        mLSMediaCapture = lsMediaCapture(captureParams)
        mLSMediaCapture.startVideoPreview(neteaseView, true, true, lsMediaCapture.VideoQuality.HIGH, false)


        val liveParas = lsMediaCapture.LiveStreamingPara()
        liveParas.setStreamType(lsMediaCapture.StreamType.AV)
        liveParas.setFormatType(lsMediaCapture.FormatType.RTMP_AND_MP4)
        mLSMediaCapture.initLiveStream(liveParas, rtmpUrl)
        //开启直播
        mLSMediaCapture.startLiveStreaming()
    }

    /**
     * Tears down in reverse: stop pushing, stop the preview, destroy it, then release the SDK.
     */
    private fun deInitMediaCapture() {
        mLSMediaCapture.stopLiveStreaming()
        mLSMediaCapture.stopVideoPreview()
        mLSMediaCapture.destroyVideoPreview()
        mLSMediaCapture.uninitLsMediaCapture(false)
    }

    override fun onBackPressed() {
        // The dialog takes type 100 and the prompt text through its arguments; the listener's
        // first value 1 means the user confirmed.
        val confirmDialog = ConfirmDialog()
        val bundle = Bundle()
        bundle.putInt("type",100)
        bundle.putString("content", "您确定要关闭直播吗？")
        confirmDialog.arguments = bundle
        confirmDialog.withListener {b, s ->
            when(b){
                1 ->{
                    // On confirm, the anchor leaves the room and the live is marked state 2
                    // without waiting for the reply, then the activity closes. Any other value
                    // leaves the activity open.
                    ChatRoomManager.anchorLeaveRoom(roomId)
                    Api.updateLiveState(liveId,2){}
                    super.onBackPressed()
                }
            }
        }.show(supportFragmentManager,"ConfirmDialog")
    }

    override fun onDestroy() {
        // Stops the ticker first so no UI updates run during teardown, then releases capture,
        // exits the room and unregisters the observer.
        onlineUserCountDisposable?.dispose()
        deInitMediaCapture()
        ChatRoomManager.exitChatRoom(roomId)
        NIMClient.getService(ChatRoomServiceObserver::class.java)
                .observeReceiveMessage(incomingChatRoomMsg, false)
        ImmersionBar.with(this)
                .destroy()
        super.onDestroy()
    }

}
