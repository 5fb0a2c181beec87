// Stands in for NetEase IM's ChatRoomMessageBuilder: builds the messages sent to a chat room.
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

public class ChatRoomMessageBuilder {
    public static ChatRoomMessage createChatRoomTextMessage(String roomId, String text) {
        return new ChatRoomMessage(roomId, MsgTypeEnum.text, text);
    }

    public static ChatRoomMessage createTipMessage(String roomId) {
        return new ChatRoomMessage(roomId, MsgTypeEnum.tip, null);
    }
}
