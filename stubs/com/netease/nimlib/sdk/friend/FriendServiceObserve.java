// Stands in for NetEase IM's FriendServiceObserve: tells of friends added to or deleted from the logged-in account.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;

public class FriendServiceObserve {
    public void observeFriendChangedNotify(Observer<FriendChangedNotify> observer, boolean register) {
        ImCloud.get().observe("friend", observer, register);
    }
}
