package com.hospital.common.activity.chat

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.other.SimpleRequestCallback
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo

/**
 * Base of the chats whose messages live in the IM service alone. Input and sending are IMBaseActivity2's;
 * the list shows the session's IM history through MessageAdapter, with the senders' profiles.
 */
abstract class IMBaseActivity : IMBaseActivity2() {
    private val listMessage = arrayListOf<IMMessage>()
    private val mapUserInfo = hashMapOf<String, NimUserInfo>()
    // Every message fetched so far, drawn or not; older pages start after them.
    private val fetched = hashSetOf<String>()
    private val size = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(R.id.messageRecyclerView).adapter = MessageAdapter(this, listMessage, mapUserInfo)
    }

    /** A robot takes voice messages too, so its chat shows the voice button. */
    fun setRobot(isRobot: Boolean) {
        findViewById<ImageView>(R.id.audioBtn).visibility = if (isRobot) View.VISIBLE else View.GONE
    }

    override fun updateMessageList(type: Int) = updateBaseMessageList(type)

    /**
     * 0 loads the latest page, 1 the page before the oldest fetched, 2 what arrived after the newest.
     * Pull-to-refresh stays on while a page comes back full. Only the kinds MessageAdapter draws are shown:
     * a tip only with content (a doctor's card), not the empty one a transfer consultation sends.
     */
    protected fun updateBaseMessageList(type: Int) {
        if (type == 0) fetched.clear()
        NIMClient.getService(MsgService::class.java)
            .queryMessageList(to_accid, session_type, if (type == 1) fetched.size else 0, size)
            .setCallback(SimpleRequestCallback("获取消息记录") { page ->
                val fresh = page.filter { fetched.add(it.uuid) }
                val list = fresh.filter { it.msgType in listOf(MsgTypeEnum.text, MsgTypeEnum.image, MsgTypeEnum.audio) || it.msgType == MsgTypeEnum.tip && !it.content.isNullOrEmpty() }
                val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
                val recyclerView = findViewById<RecyclerView>(R.id.messageRecyclerView)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                refreshLayout.isRefreshing = false
                if (type != 2) refreshLayout.isEnabled = page.size == size
                when (type) {
                    0 -> listMessage.clear()
                    1 -> listMessage.addAll(0, list)
                }
                if (type != 1) listMessage.addAll(list)
                recyclerView.adapter?.notifyDataSetChanged()
                when {
                    type == 1 -> layoutManager.scrollToPositionWithOffset(list.size, 50)
                    type == 0 || layoutManager.findLastVisibleItemPosition() > listMessage.size - 5 ->
                        recyclerView.scrollToPosition(listMessage.size - 1)
                }
                AppManager.getUserInfoList(list.map { it.fromAccount }.distinct()) {
                    mapUserInfo.putAll(it)
                    recyclerView.adapter?.notifyDataSetChanged()
                }
            })
    }
}
