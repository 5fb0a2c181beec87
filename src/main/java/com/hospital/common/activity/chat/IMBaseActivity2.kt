/*
 * Runs a chat screen on the NIM SDK and leaves the subclass to load history and to decide how each
 * message is sent. The activity keeps the visible messages oldest first in listMessage, and
 * MessageAdapter2 shares that same list. Text, voice and picked or captured images all pass the
 * canChat gate, and voice and images are uploaded first. Each send then goes to the abstract
 * sendMessage. Subclasses answer updateMessageList by calling updateBaseMessageList with a page of
 * messages, and both incoming SDK messages and send callbacks ask for that refresh with type 2.
 */
package com.hospital.common.activity.chat

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.gyf.barlibrary.ImmersionBar
import com.gyf.barlibrary.OnKeyboardListener
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.Msg
import com.hospital.common.customview.ActionButton
import com.hospital.common.customview.VH
import com.hospital.common.http.Api
import com.hospital.common.other.SimpleRequestCallback
import com.hospital.common.util.ImageUtils
import com.hospital.common.util.KeyBoardUtils
import com.hospital.common.util.ToastUtil
import com.ilike.voicerecorder.utils.PathUtil
import com.ilike.voicerecorder.widget.VoiceRecorderView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.vise.log.ViseLog
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File

abstract class IMBaseActivity2 : BaseActivity() {
    /**
     * Read lazily, so the intent is not touched until first use, which in this class happens
     * inside onCreate or later.
     */
    protected val to_accid by lazy { intent.getStringExtra("to_accid") }
    /**
     * An extra of 1 means a one-to-one session, and any other value, including a missing extra
     * (default 0), means a team session.
     */
    protected val session_type by lazy { if (intent.getIntExtra("session_type", 0) == 1) SessionTypeEnum.P2P else SessionTypeEnum.Team }
    protected val account_list by lazy { intent.getStringArrayExtra("account_list").toList() }
    /**
     * Entries behind the tools grid; their ids 1 and 2 pick the branch in ToolsAdapter's click
     * handler.
     */
    private val listSelection: MutableList<Selection> = arrayListOf()
    /**
     * Mutated in place and never reassigned, because MessageAdapter2 holds this same reference and
     * only needs notifyDataSetChanged.
     */
    private val listMessage: MutableList<ChatMessage> = arrayListOf()

    // 是否可以发送消息
    protected var canChat = true

    protected fun currentMessageCount() = listMessage.size
    /**
     * Gives 0 for an empty list, otherwise the id of the oldest loaded message; lastMsgId does the
     * same for the newest.
     */
    protected fun firstMsgId() = if (listMessage.isNullOrEmpty()) 0 else listMessage.first().id
    protected fun lastMsgId() = if (listMessage.isNullOrEmpty()) 0 else listMessage.last().id

    // 无法发送消息的提示文言
    protected var cannotChatTip = ""

    /**
     * A single slot, so a second setOnTipComming call replaces the first listener.
     */
    private var onTipComming: ((String) -> Unit)? = null
    protected fun setOnTipComming(listener: (String) -> Unit) { onTipComming = listener }

    /**
     * 隐藏其他选项
     * 切换输入类型(1 文字输入/2 工具栏/3 语音输入)
     */
    private fun changeInputType(inputType: Int) {
        // Mode 1 shows the text field and opens the keyboard, mode 2 shows the tools grid and
        // closes it, and mode 3 shows the press-to-talk bar. Any other value changes nothing. Mode
        // 2 leaves showTools' selected state alone because its click handler has just toggled it.
        when (inputType) {
            1 -> {
                findViewById<ImageView>(R.id.showTools).isSelected = false
                findViewById<ImageView>(R.id.audioBtn).isSelected = false
                findViewById<EditText>(R.id.inputText).visibility = View.VISIBLE
                findViewById<TextView>(R.id.pressToAudio).visibility = View.GONE
                findViewById<RecyclerView>(R.id.bottomRecyclerView).visibility = View.GONE
                KeyBoardUtils.openKeybord(findViewById<EditText>(R.id.inputText), this)
            }
            2 -> {
                findViewById<ImageView>(R.id.audioBtn).isSelected = false
                findViewById<EditText>(R.id.inputText).visibility = View.VISIBLE
                findViewById<TextView>(R.id.pressToAudio).visibility = View.GONE
                findViewById<RecyclerView>(R.id.bottomRecyclerView).visibility = View.VISIBLE
                KeyBoardUtils.closeKeybord(findViewById<EditText>(R.id.inputText), this)
            }
            3 -> {
                findViewById<ImageView>(R.id.showTools).isSelected = false
                findViewById<EditText>(R.id.inputText).visibility = View.GONE
                findViewById<TextView>(R.id.pressToAudio).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.bottomRecyclerView).visibility = View.GONE
                KeyBoardUtils.closeKeybord(findViewById<EditText>(R.id.inputText), this)
            }
        }
    }

    /**
     * Type 1 is requested on pull-to-refresh and type 2 after a receive or a successful send; the
     * numbers match the branches of updateBaseMessageList.
     */
    abstract fun updateMessageList(type: Int)
    abstract fun getLayoutResource(): Int
    /**
     * Content is the typed text for text messages and the uploaded file URL for image and audio.
     * For those two, ext carries the local File or an AudioExt.
     */
    abstract fun sendMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResource())

        ImmersionBar.with(this)
            .navigationBarColor("#ffffff")
            .keyboardEnable(true)
            .setOnKeyboardListener(object : OnKeyboardListener {
                // Whenever the keyboard pops up, the input returns to text mode and the list jumps
                // to the newest message so it stays above the keyboard.
                override fun onKeyboardChange(isPopup: Boolean, keyboardHeight: Int) {
                    if (isPopup) {
                        changeInputType(1)
                        findViewById<RecyclerView>(R.id.messageRecyclerView).scrollToPosition(listMessage.size - 1)
                    }
                }
            })
            .init()

        // A relogin broadcast on RxBus closes this chat screen, and the subscription is delivered
        // on the main thread.
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg?) {
                if (msg?.what == Msg.MSG_RELOGIN) {
                    finish()
                }
            }
        })

        listSelection.add(
            Selection(
                "相册",
                R.drawable.ic_album,
                1
            )
        )
        listSelection.add(
            Selection(
                "拍照",
                R.drawable.ic_camera,
                2
            )
        )

        // Only the IME send action triggers a send. The handler returns true for every action, so
        // the event is always consumed. When chat is blocked or the field is empty, the text stays
        // in the field, and it is cleared only after sendMessage returns.
        findViewById<EditText>(R.id.inputText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (!canChat) {
                    ToastUtil.showToast(this, "$cannotChatTip,无法发送消息")
                    return@setOnEditorActionListener true
                }
                if (findViewById<EditText>(R.id.inputText).text.isNullOrEmpty()) {
                    ToastUtil.showToast(this, "不能发送空消息")
                    return@setOnEditorActionListener true
                }
                sendMessage(MsgTypeEnum.text, findViewById<EditText>(R.id.inputText).text.toString(), null)

                findViewById<EditText>(R.id.inputText).setText("")
            }
            return@setOnEditorActionListener true
        }
        findViewById<ImageView>(R.id.showTools).setOnClickListener {
            it.isSelected = !it.isSelected

            // Selecting the tools button opens the grid (mode 2), and deselecting it goes back to
            // text mode, which reopens the keyboard.
            changeInputType(
                if (findViewById<ImageView>(R.id.showTools).isSelected) 2
                else 1
            )
        }
        // The audio button is hidden here, so its click handler below only runs if something makes
        // the button visible again.
        findViewById<ImageView>(R.id.audioBtn).visibility = View.GONE
        findViewById<ImageView>(R.id.audioBtn).setOnClickListener {
            it.isSelected = !findViewById<ImageView>(R.id.audioBtn).isSelected
            changeInputType(
                if (findViewById<ImageView>(R.id.audioBtn).isSelected) 3
                else 1
            )
        }
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setColorSchemeColors(resources.getColor(R.color.colorTheme))
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { updateMessageList(1) }

        // The voice directories are created before any recording can start.
        PathUtil.getInstance().createDirs("chat", "voice", this)
        // Touches are handed to VoiceRecorderView. canChat is checked only once recording
        // completes, so a blocked user can still record but nothing is uploaded or sent.
        findViewById<TextView>(R.id.pressToAudio).setOnTouchListener { v, event ->
            findViewById<VoiceRecorderView>(R.id.voiceRecorderView).onPressToSpeakBtnTouch(
                v, event,
                object : VoiceRecorderView.EaseVoiceRecorderCallback {
                    override fun onVoiceRecordComplete(voiceFilePath: String, voiceTimeLength: Int) {
                        if (!canChat) {
                            ToastUtil.showToast(this@IMBaseActivity2, "$cannotChatTip,无法发送消息")
                            return
                        }
                        val file = File(voiceFilePath)
                        Api.uploadFile(3, file, {
                            // The recorder reports whole seconds and NIM takes milliseconds, so a
                            // 7-second clip gives a duration of 7000.
                            val audioExt = AudioExt(
                                file,
                                voiceTimeLength.toLong() * 1000
                            )
                            sendMessage(MsgTypeEnum.audio, it.url, audioExt)
                        })
                    }
                })
        }

        findViewById<RecyclerView>(R.id.messageRecyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.messageRecyclerView).adapter = MessageAdapter2(this, listMessage)
        // The tool entries are laid out four per row.
        findViewById<RecyclerView>(R.id.bottomRecyclerView).layoutManager = GridLayoutManager(this, 4)
        findViewById<RecyclerView>(R.id.bottomRecyclerView).adapter = ToolsAdapter(this)
        // 清除未读消息
        NIMClient.getService(MsgService::class.java).clearUnreadCount(to_accid, session_type)
        // 注册观察者监听传进来的消息
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(incomingMessageObserver, true)
    }

    /**
     * Makes the action button visible and sets its click listener.
     */
    protected fun setActionButtonClickListener(listener: (View) -> Unit) {
        findViewById<ActionButton>(R.id.actionButton).visibility = View.VISIBLE
        findViewById<ActionButton>(R.id.actionButton).setOnClickListener(listener)
    }

    data class AudioExt(val file: File, val duration: Long, val content: String? = null)

    /**
     * An inner class so it can read the activity's listSelection directly.
     */
    inner class ToolsAdapter(val activity: AppCompatActivity) : RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(activity).inflate(
                    R.layout.item_consult_selection,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return listSelection.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val selection = listSelection[position]
            holder.v.findViewById<ImageView>(R.id.selectionIcon)
                .setImageResource(selection.imageRes)
            val txtSelectionName = holder.v.findViewById<TextView>(R.id.selectionName)
            txtSelectionName.text = selection.name
            holder.v.setOnClickListener {
                // Starts the album or camera flow, whose results come back through
                // onRequestPermissionsResult and onActivityResult below.
                when (selection.id) {
                    1 -> ImageUtils.autoObtainStoragePermission(activity)
                    2 -> ImageUtils.autoObtainCameraPermission(activity)
                }
            }
        }
    }

    /**
     * 收到的消息的观察者
     */
    private val incomingMessageObserver: Observer<List<IMMessage>> = Observer {
        // Batches a delivery so that at most one refresh runs per callback. For example, three
        // text messages arriving together cause a single updateMessageList(2).
        var ifNeedUpdate = false
        it.forEach { message ->
            ViseLog.d("消息->消息类型:${message.msgType},消息内容:${message.content},发送者:${message.fromAccount},发送端:${message.fromClientType}")
            // Content messages count only for the open session, but tip messages trigger a refresh
            // whatever their session.
            if (message.sessionId == to_accid && message.msgType.isContentMsgType()) {
                ifNeedUpdate = true
            }

            if (message.msgType == MsgTypeEnum.tip) {
                ifNeedUpdate = true
            }

            // Custom messages go to the tip listener whatever their session, and they do not on
            // their own trigger a refresh.
            if (message.msgType == MsgTypeEnum.custom) {
                onTipComming?.invoke(message.attachStr)
            }
        }
        if (ifNeedUpdate) {
            updateMessageList(2)
        }
    }

    /**
     * Text, image, audio and location are the types that count as chat content for the refresh
     * decision.
     */
    private fun MsgTypeEnum.isContentMsgType(): Boolean {
        return when (this) {
            MsgTypeEnum.text, MsgTypeEnum.image, MsgTypeEnum.audio, MsgTypeEnum.location -> true
            else -> false
        }
    }

    /**
     * The ext must match the type: a File for image and an AudioExt for audio, otherwise the cast
     * throws. The content string is used only for text. The false flag marks this as a new send
     * rather than a resend, and success triggers the type 2 refresh.
     */
    protected fun sendNIMMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?) {
        val imMessage = when (msgTypeEnum) {
            MsgTypeEnum.text -> MessageBuilder.createTextMessage(to_accid, session_type, content)
            MsgTypeEnum.image -> MessageBuilder.createImageMessage(to_accid, session_type, ext as File, "图片")
            MsgTypeEnum.audio -> {
                val audioExt = ext as AudioExt
                MessageBuilder.createAudioMessage(to_accid, session_type, audioExt.file, audioExt.duration)
            }
            else -> null
        }
        NIMClient.getService(MsgService::class.java).sendMessage(imMessage, false)
            .setCallback(SimpleRequestCallback<Void>("发送消息") { updateMessageList(2) })
    }

    /**
     * Every incoming list is reversed before it is stored, so callers pass pages newest first and
     * listMessage stays oldest first.
     */
    protected fun updateBaseMessageList(type: Int, list: List<ChatMessage>) {
        when (type) {
            // 重新加载全部消息
            0 -> {
                // Pull-to-refresh stays enabled only when a full page of size (20) arrived. A page
                // of 13 means no older history is left, so refreshing is switched off.
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled = list.size == size
                listMessage.clear()
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                listMessage.clear()
                listMessage.addAll(list.reversed())
                findViewById<RecyclerView>(R.id.messageRecyclerView).adapter?.notifyDataSetChanged()
                findViewById<RecyclerView>(R.id.messageRecyclerView).scrollToPosition(list.size - 1)
            }
            // 加载更早的消息,插入到列表头部
            1 -> {
                // The older page is put in front. The message that was first before the insert now
                // sits at index list.size, so with 20 inserted the view scrolls to index 20, 50
                // pixels from the top, and keeps the reader's place.
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled = list.size == size
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                listMessage.addAll(0, list.reversed())
                findViewById<RecyclerView>(R.id.messageRecyclerView).adapter?.notifyDataSetChanged()
                (findViewById<RecyclerView>(R.id.messageRecyclerView).layoutManager as LinearLayoutManager)
                    .scrollToPositionWithOffset(list.size, 50)
            }
            // 有新消息,追加到列表尾部
            2 -> {
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                // New messages are added to the end, newest last.
                listMessage.addAll(list.reversed())
                findViewById<RecyclerView>(R.id.messageRecyclerView).adapter?.notifyDataSetChanged()
                val lastPosition =
                    (findViewById<RecyclerView>(R.id.messageRecyclerView).layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // The view auto-scrolls only if the last visible position is close to the end.
                // With 30 stored messages it must be at least 26, so a user reading older history
                // is not pulled down.
                if (lastPosition > listMessage.size - 5) {
                    findViewById<RecyclerView>(R.id.messageRecyclerView).scrollToPosition(listMessage.size - 1)
                }
            }
        }
    }

    /**
     * The page size a full history load is expected to return.
     */
    private val size = 20

    override fun onDestroy() {
        // 取消注册监听传进来的消息
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(incomingMessageObserver, false)
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Tells the SDK which session is on screen while the activity is in the foreground;
        // onPause resets it to the none account.
        NIMClient.getService(MsgService::class.java).setChattingAccount(to_accid, session_type)
    }

    override fun onPause() {
        super.onPause()
        NIMClient.getService(MsgService::class.java).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the storage and camera permission requests started from ToolsAdapter can go
        // on.
        ImageUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A picked or captured image is uploaded, then sent with its URL as content and the local
        // File as ext, which is the type sendNIMMessage casts to for images.
        ImageUtils.onActivityResult(this, requestCode, resultCode, data) { _, imageFile, _ ->
            if (!canChat) {
                ToastUtil.showToast(this, "$cannotChatTip,无法发送消息")
                return@onActivityResult
            }
            Api.uploadFile(3, imageFile, { sendMessage(MsgTypeEnum.image, it.url, imageFile) })
        }
    }

    /**
     * Starts the call screen through AppManager.activity unless chat is blocked. videoChat differs
     * only in its toast and the first ChatData argument.
     */
    protected fun audioChat(module_type: Int) {
        if (!canChat) {
            ToastUtil.showToast(this, "$cannotChatTip,无法语音沟通")
            return
        }
        AVBaseActivity.start(AppManager.activity, ChatData(2, module_type, 1, 0, to_accid, 1000000))
    }

    protected fun videoChat(module_type: Int) {
        if (!canChat) {
            ToastUtil.showToast(this, "$cannotChatTip,无法视频沟通")
            return
        }
        AVBaseActivity.start(AppManager.activity, ChatData(3, module_type, 1, 0, to_accid, 1000000))
    }
}
