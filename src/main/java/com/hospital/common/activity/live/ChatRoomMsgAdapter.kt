/*
 * Shows chat room messages as list rows, where text messages get a real layout and every other
 * type gets an empty View. Binding sets the message content directly, then asks
 * AppManager.getUserInfoList for the sender's name and avatar, which arrive through a callback.
 * The row's tag records which message it was last bound to, so a late callback for a recycled row
 * is ignored.
 */
package com.hospital.common.activity.live

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.customview.VH
import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum

class ChatRoomMsgAdapter(val activity: AppCompatActivity, private val listMessage: List<ChatRoomMessage>) : RecyclerView.Adapter<VH>() {
    /**
     * View type codes; any msgType other than text maps to undef.
     */
    private val undef = -1
    private val text = 1
    override fun getItemViewType(position: Int): Int {
        return when (listMessage[position].msgType) {
            MsgTypeEnum.text -> {
                text
            }
            else -> undef
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): VH {
        return if (type == text) {
            VH(LayoutInflater.from(activity).inflate(R.layout.item_chatroom_msg_text, parent, false))
        } else {
            // An empty View keeps non-text messages in the count without showing anything for
            // them.
            VH(View(activity))
        }
    }

    override fun getItemCount(): Int {
        return listMessage.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val viewType = getItemViewType(position)
        val chatroomMessage = listMessage[position]
        val v = holder.v
        if (viewType == text) {
            // The content is set right away; the name and avatar are filled in when the lookup
            // returns, unless the row has been bound to another message by then.
            v.tag = chatroomMessage
            AppManager.getUserInfoList(listOf(chatroomMessage.fromAccount)) {
                // The result is looked up by the same account that was requested.
                val userInfo = it[chatroomMessage.fromAccount]
                // If no entry comes back for the sender, the name and avatar are cleared.
                if (v.tag === chatroomMessage) {
                    v.findViewById<TextView>(R.id.textName).text = userInfo?.name
                    Glide.with(activity)
                            .load(userInfo?.avatar)
                            .into(v.findViewById<RoundedImageView>(R.id.textHeadImage))
                }
            }
            v.findViewById<TextView>(R.id.textContent).text = chatroomMessage.content
        }
    }

}
