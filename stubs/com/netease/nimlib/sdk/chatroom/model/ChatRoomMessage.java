// Stands in for NetEase IM's ChatRoomMessage: a message sent to a chat room.
package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class ChatRoomMessage extends IMMessage {
    public ChatRoomMessage(String roomId, MsgTypeEnum msgType, String content) {
        super(roomId, SessionTypeEnum.None, msgType, content, null);
    }
}
