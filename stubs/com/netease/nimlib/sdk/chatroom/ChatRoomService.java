// Stands in for NetEase IM's ChatRoomService: chat rooms the logged-in account enters, leaves and sends to.
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;

public class ChatRoomService {
    private static ImCloud cloud() {
        return ImCloud.get();
    }

    /**
     * The stub ignores retryCount, which NetEase IM uses as the number of times to retry entering
     * the room; here the account enters once.
     */
    public InvocationFuture<EnterChatRoomResultData> enterChatRoomEx(EnterChatRoomData data, int retryCount) {
        return cloud().enterRoom(cloud().account(), data.getRoomId());
    }

    public void exitChatRoom(String roomId) {
        cloud().exitRoom(cloud().account(), roomId);
    }

    public InvocationFuture<Void> sendMessage(ChatRoomMessage msg, boolean resend) {
        return cloud().sendRoomMessage(cloud().account(), msg);
    }

    public InvocationFuture<ChatRoomInfo> fetchRoomInfo(String roomId) {
        return cloud().roomInfo(roomId);
    }
}
