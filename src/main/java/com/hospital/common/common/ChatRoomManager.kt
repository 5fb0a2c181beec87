/*
 * Thin wrapper over the NIM chat room service that enters and leaves rooms by id and sends text
 * and tip messages. Entering a room only logs the outcome. A text message calls success only after
 * the service reports that sending succeeded. Gift and anchor-leave messages are tip messages
 * whose content is a JSON string carrying a "type" taken from Msg. They are sent without any
 * callback.
 */
package com.hospital.common.common

import com.hospital.common.other.SimpleRequestCallback
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder
import com.netease.nimlib.sdk.chatroom.ChatRoomService
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData
import com.vise.log.ViseLog
import org.json.JSONObject

/**
 * 聊天室管理
 */
object ChatRoomManager {
    /**
     * 进入聊天室
     */
    fun enterChatRoom(roomId: String) {
        NIMClient.getService(ChatRoomService::class.java).enterChatRoomEx(EnterChatRoomData(roomId), 1).setCallback(object : RequestCallback<EnterChatRoomResultData> {
            override fun onSuccess(param: EnterChatRoomResultData) {
                ViseLog.d(param)
            }

            override fun onFailed(code: Int) {
                ViseLog.d("进入聊天室失败:$code")
            }

            override fun onException(exception: Throwable?) {
                ViseLog.d("进入聊天室异常:${exception?.message}")
            }
        })
    }

    /**
     * 离开聊天室
     */
    fun exitChatRoom(roomId: String) {
        NIMClient.getService(ChatRoomService::class.java).exitChatRoom(roomId)
    }

    /**
     * 发送消息
     */
    fun sendMessage(roomId: String, content: String, success: (ChatRoomMessage) -> Unit) {
        val message = ChatRoomMessageBuilder.createChatRoomTextMessage(roomId, content)
        // success receives the same message object that was built and sent.
        NIMClient.getService(ChatRoomService::class.java).sendMessage(message, false).setCallback(SimpleRequestCallback("发送消息", {
            success(message)
        }))
    }

    /**
     * 发送礼物消息
     */
    fun sendGiftMessage(roomId: String, giftId: Int) {
        val message = ChatRoomMessageBuilder.createTipMessage(roomId)
        val data = JSONObject()
        // Receivers tell the tip kinds apart by "type". For giftId 5 the content is
        // {"type":TIP_SEND_GIFT,"gift_id":5}, with the constant's value in place of its name.
        data.put("type", Msg.TIP_SEND_GIFT)
        data.put("gift_id", giftId)
        message.content = data.toString()
        NIMClient.getService(ChatRoomService::class.java).sendMessage(message, false)
    }

    /**
     * 发送主播离开直播间消息
     */
    fun anchorLeaveRoom(roomId: String) {
        val message = ChatRoomMessageBuilder.createTipMessage(roomId)
        val data = JSONObject()
        // The anchor-leave tip carries only its type and no other fields.
        data.put("type", Msg.TIP_ANCHOR_LEAVE)
        message.content = data.toString()
        NIMClient.getService(ChatRoomService::class.java).sendMessage(message, false)
    }
}
