/*
 * Runs a transfer-consultation chat screen whose messages live on the app's HTTP API rather than
 * in the NIM history. Sending posts the content through Api.sendTransferMessage; once that
 * succeeds, a NIM tip message goes to the peer account, and after NIM confirms it, newer messages
 * are fetched. History loads page by page: type 0 on create, type 1 for older pages and type 2 for
 * newer ones. Each page's server Message objects are turned into ChatMessage by mapToChatMessage,
 * and lastPage holds the first half of a two-page older-history load. On destroy an unread-count
 * update is posted on RxBus.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.blankj.rxbus.RxBus
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.Msg
import com.hospital.common.entry.Message
import com.hospital.common.entry.Page
import com.hospital.common.entry.UpdateUnreadData
import com.hospital.common.http.Api
import com.hospital.common.http.CustomException
import com.hospital.common.util.TimeUtils
import com.hospital.common.util.ToastUtil
import com.hospital.common.other.SimpleRequestCallback
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage

class TransferConsultationActivity : IMBaseActivity2() {

    /**
     * Read lazily from the launching intent on first use; both ids fall back to 0 when the extra
     * is absent.
     */
    private val to_id: Int by lazy { intent.getIntExtra("to_id", 0) }
    private val record_id: Int by lazy { intent.getIntExtra("record_id", 0) }

    companion object {
        /**
         * session_type is always 1 for launches through this helper.
         */
        fun start(activity: Activity, to_id: Int, to_accid: String, record_id: Int) {
            val intent = Intent(activity, TransferConsultationActivity::class.java).apply {
                putExtra("to_id", to_id)
                putExtra("to_accid", to_accid)
                putExtra("record_id", record_id)
                putExtra("session_type", 1)
            }
            activity.startActivity(intent)
        }
    }

    override fun onDestroy() {
        // Posted before super.onDestroy, while the lazy ids can still be read from the intent.
        RxBus.getDefault().post(Msg(Msg.MSG_UPDATE_H5_UNREAD_COUNT, UpdateUnreadData(to_id, record_id.toString(), 5)))

        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.toolbarTitle).text = ""

        findViewById<TextView>(R.id.toolbarBack).setOnClickListener { finish() }

        findViewById<TextView>(R.id.toolbarSubtitle).text = ""

        // Initial load: page 1 with 20 items.
        updateMessageList(0)
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_transfer_consultation
    }

    override fun sendMessage(
        msgTypeEnum: MsgTypeEnum,
        content: String,
        ext: Any?
    ) {
        // Message types map to API codes: text is 1, image is 2, any other type is 0.
        Api.sendTransferMessage(to_id, when (msgTypeEnum) {
            MsgTypeEnum.text -> 1
            MsgTypeEnum.image -> 2
            else -> 0
        }, content, {
            // false is NIM's resend flag, so this goes out as a fresh tip message.
            val message: IMMessage = MessageBuilder.createTipMessage(to_accid, session_type)
            NIMClient.getService(MsgService::class.java)
                .sendMessage(message, false)
                .setCallback(SimpleRequestCallback("发送消息") {
                    updateMessageList(2)
                })
        }) {
            // Only CustomException produces a toast; any other failure is dropped without
            // feedback.
            when (it) {
                is CustomException -> ToastUtil.showToast(this, it.msg)
            }
        }
    }

    /**
     * Stays null between two-page loads; it is cleared when a type-1 load starts and again after
     * the pair is merged.
     */
    private var lastPage: Page<Message>? = null

    override fun updateMessageList(type: Int) {
        // 0：最开始加载  1：加载上一页  2：加载下一页
        var pageNo = 1
        var pageSize = 20
        when (type) {
            1 -> {
                pageSize = 25
                // Pages of 25 are chosen to cover the items above those already shown, e.g. 45
                // shown gives (45+20)/25 = 2, so pages 2 and 3 are requested.
                pageNo = (currentMessageCount() + 20) / pageSize
                // A new pair starts afresh, so a page kept from a pair whose other request failed
                // is not merged into it.
                lastPage = null
            }
            0 -> pageSize = 20
            2 -> pageSize = 10
            else -> pageSize = 999999
        }
        // Loading the previous page requests two pages; the first response is kept in lastPage until the second arrives
        val success: (Page<Message>) -> Unit = {
            when (type) {
                0 -> updateBaseMessageList(type, it.data.map { message -> mapToChatMessage(message) })
                1 -> {
                    if (lastPage == null) {
                        lastPage = it
                    } else {
                        val tmplist = arrayListOf<Message>()
                        // Responses may arrive in either order, so the two pages are joined in
                        // ascending page order.
                        if (lastPage!!.current_page!! < it.current_page!!) {
                            tmplist.addAll(lastPage!!.data!!)
                            tmplist.addAll(it.data!!)
                        } else {
                            tmplist.addAll(it.data!!)
                            tmplist.addAll(lastPage!!.data!!)
                        }
                        val firstMsgId = firstMsgId()
                        var isNeed = false
                        val list = arrayListOf<ChatMessage>()
                        // Keeps at most 20 messages that follow firstMsgId in the merged list; if
                        // that id is missing, nothing is added.
                        tmplist.forEach { message ->
                            if (message.id == firstMsgId) isNeed = true
                            if (isNeed && message.id != firstMsgId && list.size < 20) {
                                list.add(mapToChatMessage(message))
                            }
                        }
                        updateBaseMessageList(type, list)
                        lastPage = null
                    }
                }
                2 -> {
                    val lastMsgId = lastMsgId()
                    var isNeed = false
                    val list = arrayListOf<ChatMessage>()
                    // Keeps at most 20 messages that appear before lastMsgId; if that id is
                    // missing, the first 20 of the page are taken.
                    it.data.forEach { message ->
                        if (message.id == lastMsgId) isNeed = true
                        if (!isNeed && message.id != lastMsgId && list.size < 20) {
                            list.add(mapToChatMessage(message))
                        }
                    }
                    updateBaseMessageList(type, list)
                }
            }
        }
        // Both type-1 requests are fired at once and share the same callback.
        Api.getTransferMessageList(record_id, pageNo, pageSize, success)
        if (type == 1) {
            Api.getTransferMessageList(record_id, pageNo + 1, pageSize, success)
        }
    }

    private fun mapToChatMessage(msg: Message): ChatMessage {
        // Any type other than 1 is shown as an image. A message is outgoing when its class_2
        // differs from AppManager.appType. A missing sender avatar becomes an empty string.
        return ChatMessage(
            msg.id,
            if (msg.type == 1) MsgTypeEnum.text else MsgTypeEnum.image,
            if (AppManager.appType != msg.class_2) MsgDirectionEnum.Out else MsgDirectionEnum.In,
            msg.belongs_to_send?.head_pic ?: "",
            TimeUtils.string2Milliseconds(msg.created_at),
            msg.content,
            null
        )
    }
}
