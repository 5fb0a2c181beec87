/*
 * Plays a live video stream for a viewer and runs the stream's chat room and gift buying beside
 * it. The screen is started through joinVideoLive, and its extras are read lazily as fields.
 * onCreate wires the views, starts a one-second timer for the duration and online count, and loads
 * the gift list. It then builds the player, registers the incoming-message observer and enters the
 * chat room. Sent and received chat messages both go into messageList, which is capped at 200 and
 * shown by the chat adapter. onDestroy disposes the timer, releases the player, leaves the room
 * and unregisters the observer.
 */
package com.hospital.common.activity.live

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RelativeLayout
import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.gyf.barlibrary.BarHide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.ChatRoomManager
import com.hospital.common.common.Msg
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.dialog.MessageDialog
import com.hospital.common.dialog.SelectCountDialog
import com.hospital.common.dialog.SelectPayTypeDialog
import com.hospital.common.entry.Gift
import com.hospital.common.http.Api
import com.hospital.common.other.SimpleRequestCallback
import com.hospital.common.pay.PayUtils
import com.hospital.common.util.KeyBoardHeightUtils
import com.hospital.common.util.KeyBoardUtils
import com.hospital.common.util.ToastUtil
import com.netease.LSMediaCapture.util.sys.TimeUtil
import com.netease.neliveplayer.sdk.NELivePlayer
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.chatroom.ChatRoomService
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.vise.log.ViseLog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_video_live_player.*
import kotlinx.android.synthetic.main.item_gift.view.*
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedList
import java.util.concurrent.TimeUnit

class VideoLivePlayerActivity : BaseActivity() {

    /**
     * Extras written by joinVideoLive. The integer extras fall back to 0 when absent.
     */
    private val liveId by lazy { intent.getIntExtra("live_id", 0) }
    private val roomId by lazy { intent.getStringExtra("room_id") }
    private val anchorAccid by lazy { intent.getStringExtra("anchor_accid") }
    private val anchorId by lazy { intent.getIntExtra("anchor_id", 0) }
    private val sourceUrl by lazy { intent.getStringExtra("source_url") }
    /**
     * With no start time supplied, the start becomes the moment this field is first read, so the
     * shown duration counts from about zero.
     */
    private val liveStartTime by lazy { intent.getLongExtra("live_start_time", System.currentTimeMillis()) }
    /**
     * Filled by the Api.getGiftList callback in onCreate. The gift row binder reads it by index,
     * and its size is the row count.
     */
    private val listGift = ArrayList<Gift>()
    /**
     * Chat history shared by reference with ChatRoomMsgAdapter. Every append first removes the
     * oldest entry once the size reaches 200, so the list never grows past 200.
     */
    val messageList = LinkedList<ChatRoomMessage>()
    /**
     * Assigned in initPlayer during onCreate and released in onDestroy.
     */
    private lateinit var mLivePlayer: NELivePlayer
    private var currentGiftIndex = 0

    /**
     * True while a gift image animation is on screen. animShowImage drops any request made during
     * that time, so at most one gift image shows at once.
     */
    private var isAnimShowing = false

    /**
     * Makes the navigation bar transparent and hidden. It is applied again on resume, after the
     * keyboard hides and after gift dialog events.
     */
    private fun initBar() {
        ImmersionBar.with(this)
                .transparentNavigationBar()
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                .keyboardEnable(false)
                .init()
    }

    override fun onResume() {
        super.onResume()
        initBar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_video_live_player)
        initBar()
        // Keeps the input bar above the soft keyboard by setting bottomLayout's bottom margin to
        // the height the listener reports.
        KeyBoardHeightUtils(this, object : KeyBoardHeightUtils.KeyBoardHeightListener {
            override fun showKeyBoard(height: Int, contentView: View) {
                val params = bottomLayout.layoutParams as RelativeLayout.LayoutParams
                params.bottomMargin = height
            }

            override fun hideKeyBoard(height: Int, contentView: View) {
                val params = bottomLayout.layoutParams as RelativeLayout.LayoutParams
                params.bottomMargin = height
                initBar()
            }
        })

        close.setOnClickListener {
            onBackPressed()
        }

        // Loads the anchor's profile by account id. If no entry exists for that id, the avatar
        // keeps its placeholder and the name is set to null.
        AppManager.getUserInfoList(listOf(anchorAccid)) {
            val info = it[anchorAccid]
            Glide.with(this)
                    .load(info?.avatar)
                    .placeholder(R.drawable.ic_head_image_p_44)
                    .into(anchorHeadImage)
            anchorName.text = info?.name
        }

        // interval emits 0, 1, 2, … one second apart, with the first value after one second. Ticks
        // 0, 10, 20, … fetch the room's online count, so it refreshes one second after opening and
        // then every ten seconds. The duration text updates on every tick.
        onlineUserCountDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it % 10 == 0L) {
                        NIMClient.getService(ChatRoomService::class.java).fetchRoomInfo(roomId)
                                .setCallback(SimpleRequestCallback("获取聊天室信息") { info ->
                                    liveNum.text = "人数  ${info.onlineUserCount}"
                                })
                    }
                    // Elapsed whole seconds since liveStartTime. For example, a start 125 500 ms
                    // ago gives 125.
                    liveDuringTime.text = TimeUtil.secToTime((((System.currentTimeMillis() - liveStartTime) / 1000).toInt()))
                }

        // Handles only the keyboard's send action. The listener returns true in every case, so the
        // editor action is always consumed.
        inputText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (inputText.text == null || inputText.text.isEmpty()) {
                    ToastUtil.showToast(this, "不能发送空消息")
                    return@setOnEditorActionListener true
                }

                KeyBoardUtils.closeKeybord(inputText, this)

                // The text is read before the field is cleared below. The callback gets the sent
                // message and appends it through the same 200-entry cap as incoming messages.
                ChatRoomManager.sendMessage(roomId, inputText.text.toString()) {
                    if (messageList.size == 200) messageList.removeFirst()
                    messageList.add(it)
                    chatListRecyclerView.adapter?.notifyDataSetChanged()
                    chatListRecyclerView.scrollToPosition(messageList.size - 1)
                }
                inputText.setText("")
            }
            true
        }

        // Binds one gift per row from listGift. Tapping a row starts the purchase flow: the count
        // dialog comes first, then a pay-type dialog or a direct charge.
        giftRecyclerView.addItem("", R.layout.item_gift, { listGift.size }, 1, { itemView, index, _ ->
            val gift = listGift[index]
            itemView.giftName.text = gift.name
            itemView.giftPrice.text = gift.price.toString()
            Glide.with(this)
                    .load(gift.imageRes)
                    .into(itemView.giftImage)
            itemView.setOnClickListener {
                currentGiftIndex = index

                // The count dialog gets the unit price. Its listener's event carries the chosen
                // count as an Int.
                SelectCountDialog().apply {
                    arguments = Bundle().apply {
                        putDouble("price", gift.price)
                    }
                    withListener(fun(eventType: Int, event: Any?) {
                        // Event type 1 goes on to choosing a payment method. Event type 2 records
                        // the gift straight away with pay type 3 and skips the payment step.
                        when (eventType) {
                            1 -> {
                                val dialog = SelectPayTypeDialog()
                                dialog.arguments = Bundle().apply {
                                    // Total price is unit price times count. For example, 10.0 × 3
                                    // gives 30.0.
                                    putDouble("totalPrice", gift.price * event as Int)
                                }
                                dialog.withListener(fun(payType: Int, event2: Any?) {
                                    // Only a positive pay type goes ahead. Any other value just
                                    // closes the flow, and the bar is reset below in both cases.
                                    if (payType > 0) {
                                        // event here is still the count captured from the count
                                        // dialog. The payment result uses the success value of
                                        // addGift, turned into a string.
                                        Api.addGift(gift.id, event as Int, (gift.price * event).toDouble(), liveId, payType, success = {
                                            PayUtils.pay(this@VideoLivePlayerActivity, payType, it.toString()) {
                                                // Only a successful payment shows the thank-you
                                                // toast, plays the gift animation and announces the
                                                // gift in the chat room.
                                                if (it) {
                                                    ToastUtil.showToast(this@VideoLivePlayerActivity, "打赏成功")

                                                    animShowImage(gift.imageRes)

                                                    ChatRoomManager.sendGiftMessage(roomId, gift.id)
                                                }
                                            }
                                        })
                                    }
                                    initBar()
                                })

                                dialog.show(supportFragmentManager, "SelectPayTypeDialog")
                            }
                            2 -> {
                                val count = event as Int
                                Api.addGift(gift.id, count, (gift.price * count).toDouble(), liveId, 3, success = {
                                    ToastUtil.showToast(this@VideoLivePlayerActivity, "打赏成功")
                                    animShowImage(gift.imageRes)
                                    ChatRoomManager.sendGiftMessage(roomId, gift.id)
                                })
                            }
                        }
                        initBar()
                    })

                }.show(supportFragmentManager, "SelectCountDialog")
            }
        })

        // Known gift ids 1 to 4 get a local name and image. Other ids keep the fields as they
        // came. The list is replaced as a whole, and then the gift pager is rebuilt.
        Api.getGiftList {
            it.forEach {
                when (it.id) {
                    1 -> {
                        it.name = "奖章"
                        it.imageRes = R.mipmap.ic_jiangzhang
                    }
                    2 -> {
                        it.name = "奖杯"
                        it.imageRes = R.mipmap.ic_jiangbei
                    }
                    3 -> {
                        it.name = "奖状"
                        it.imageRes = R.mipmap.ic_jiangzhuang
                    }
                    4 -> {
                        it.name = "锦旗"
                        it.imageRes = R.mipmap.ic_jinqi
                    }
                }
            }

            listGift.clear()
            listGift.addAll(it)
            giftRecyclerView.initPage()
        }

        // The adapter holds messageList itself, so later appends show after notifyDataSetChanged.
        chatListRecyclerView.adapter = ChatRoomMsgAdapter(this, messageList)
        chatListRecyclerView.layoutManager = LinearLayoutManager(this)

        initPlayer()

        // The receive observer is registered before the room is entered. onDestroy removes it by
        // passing false for the same observer object.
        NIMClient.getService(ChatRoomServiceObserver::class.java)
                .observeReceiveMessage(incomingChatRoomMsg, true)

        ChatRoomManager.enterChatRoom(roomId)
    }

    /**
     * Adds a centred ImageView to mainLayout and plays anim_send_gift on it. When the animation
     * ends, the view is removed and the flag is cleared so the next gift can animate.
     */
    private fun animShowImage(resId: Int) {
        if (isAnimShowing) {
            return
        }
        isAnimShowing = true
        val imageView = ImageView(this)
        imageView.setImageResource(resId)
        mainLayout.addView(imageView, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // Centres the image in mainLayout.
            addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        })
        val animation = AnimationUtils.loadAnimation(this, R.anim.anim_send_gift)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                mainLayout.removeView(imageView)
                isAnimShowing = false
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })
        imageView.startAnimation(animation)
    }

    private var onlineUserCountDisposable: Disposable? = null

    private fun showConfirmDialog(content: String, success: () -> Unit) {
        val dialog = ConfirmDialog()
        dialog.arguments = Bundle().apply {
            putInt("type", 100)
            putString("content", content)
        }

        dialog.withListener { eventType, event ->
            if (eventType == 1) {
                success()
            }
        }
        dialog.show(supportFragmentManager, "ConfirmDialog")
    }

    /**
     * Handles a batch of room messages. Text, image, audio and location messages are appended with
     * the 200 cap. The adapter refreshes once per batch, and only if something was appended.
     */
    private val incomingChatRoomMsg = Observer<List<ChatRoomMessage>> { messages ->
        var needRefresh = false

        for (message in messages) {
            if (isContentMsgType(message.msgType)) {
                if (messageList.size == 200) messageList.removeFirst()
                messageList.add(message)
                needRefresh = true
            }

            // A tip message whose JSON "type" is 1001 marks the live as closed and shows the end
            // dialog. Other tip types, and tips that are not JSON, are ignored.
            if (message.msgType == MsgTypeEnum.tip && !TextUtils.isEmpty(message.content)) {
                // Content that is not valid JSON skips to the next message. This message was
                // already checked for content type, so nothing is lost.
                val jsonData = try { JSONObject(message.content) } catch (e: JSONException) { continue }
                val tipType = jsonData.optInt("type")
                val liveClosed = tipType == Msg.TIP_ANCHOR_LEAVE

                if (liveClosed) {
                    // One dialog is shown per closing tip received.
                    MessageDialog(this, "该直播已经关闭,谢谢您的观看").show()
                }
            }
        }

        if (needRefresh) {
            chatListRecyclerView.adapter?.notifyDataSetChanged()
            chatListRecyclerView.scrollToPosition(messageList.size - 1)
        }
    }

    /**
     * Tips and every other type fall outside this set, so they never enter the chat list.
     */
    private fun isContentMsgType(msgTypeEnum: MsgTypeEnum) = msgTypeEnum == MsgTypeEnum.text || msgTypeEnum == MsgTypeEnum.image ||
            msgTypeEnum == MsgTypeEnum.audio || msgTypeEnum == MsgTypeEnum.location

    /**
     * The timer is disposed first so no tick touches views during teardown. A live-list update
     * event is then posted on the default RxBus.
     */
    override fun onDestroy() {
        onlineUserCountDisposable?.dispose()
        RxBus.getDefault().post(Msg(Msg.MSG_LIVE_LIST_UPDATE))

        // Releases the player, leaves the room and unregisters the receive observer, undoing in
        // turn what onCreate set up.
        mLivePlayer.release()
        ChatRoomManager.exitChatRoom(roomId)
        NIMClient.getService(ChatRoomServiceObserver::class.java)
                .observeReceiveMessage(incomingChatRoomMsg, false)
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }


    /**
     * Sets up the player with hardware decoding, autoplay and full volume on the stream URL.
     * Preparation waits for the surface callback below.
     */
    private fun initPlayer() {
        mLivePlayer = NELivePlayer.create()
        mLivePlayer.setHardwareDecoder(true)
        mLivePlayer.dataSource = sourceUrl
        mLivePlayer.setShouldAutoplay(true)
        mLivePlayer.setVolume(1f)

        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            // Detaching the display stops the player from drawing to a surface that no longer
            // exists. The stream itself is not stopped here.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                mLivePlayer.setDisplay(null)
            }

            // The display is attached before prepareAsync so the autoplaying stream has a surface
            // to draw on. A surface made again after the app comes back only reattaches it.
            override fun surfaceCreated(holder: SurfaceHolder) {
                ViseLog.d("surfaceCreated")

                mLivePlayer.setDisplay(holder)
                if (!mLivePlayer.isPlaying) mLivePlayer.prepareAsync()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }
        })
    }

    companion object {
        /**
         * The extra keys here must match the ones the lazy fields read. A mismatched key falls
         * back to that field's default.
         */
        fun joinVideoLive(activity: Activity, live_id: Int, room_id: String, anchor_accid: String, anchor_id: Int, source_url: String, live_start_time: Long) {
            activity.startActivity(Intent(activity, VideoLivePlayerActivity::class.java).apply {
                putExtra("live_id", live_id)
                putExtra("room_id", room_id)
                putExtra("anchor_accid", anchor_accid)
                putExtra("anchor_id", anchor_id)
                putExtra("source_url", source_url)
                putExtra("live_start_time", live_start_time)
            })
        }
    }
}
