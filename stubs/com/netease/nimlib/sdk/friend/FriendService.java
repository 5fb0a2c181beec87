// Stands in for NetEase IM's FriendService: the logged-in account's friends and friend requests in the in-memory cloud.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.friend.model.AddFriendData;

import java.util.List;

public class FriendService {
    private static ImCloud cloud() {
        return ImCloud.get();
    }

    /** A fresh list the caller may change. */
    public List<String> getFriendAccounts() {
        return cloud().friends(cloud().account());
    }

    public boolean isMyFriend(String account) {
        return cloud().isFriend(cloud().account(), account);
    }

    /**
     * The stub drops data's VerifyType, which NetEase IM uses to choose between adding the friend
     * directly and sending a request; only the account and message reach the cloud.
     */
    public InvocationFuture<Void> addFriend(AddFriendData data) {
        return cloud().addFriend(cloud().account(), data.getAccount(), data.getMsg());
    }

    public InvocationFuture<Void> ackAddFriendRequest(String account, boolean agree) {
        return cloud().ackFriendRequest(cloud().account(), account, agree);
    }

    public InvocationFuture<Void> deleteFriend(String account) {
        return cloud().deleteFriend(cloud().account(), account);
    }

    public InvocationFuture<Void> setMessageNotify(String account, boolean notify) {
        cloud().setNotify(cloud().account(), account, notify);
        return InvocationFuture.ok(null);
    }

    public boolean isNeedMessageNotify(String account) {
        return cloud().needNotify(cloud().account(), account);
    }
}
