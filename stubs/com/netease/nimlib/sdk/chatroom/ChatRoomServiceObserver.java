// Stands in for NetEase IM's ChatRoomServiceObserver: tells of messages others send to a room the logged-in account is in.
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

import java.util.List;

public class ChatRoomServiceObserver {
    public void observeReceiveMessage(Observer<List<ChatRoomMessage>> observer, boolean register) {
        ImCloud.get().observe("room", observer, register);
    }
}
