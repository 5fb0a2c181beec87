// Stands in for NetEase IM's MsgService: the logged-in account's messages, sessions and unread counts in the in-memory cloud.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

public class MsgService {
    /** No session open. */
    public static final String MSG_CHATTING_ACCOUNT_NONE = "";

    private static ImCloud cloud() {
        return ImCloud.get();
    }

    public InvocationFuture<Void> sendMessage(IMMessage msg, boolean resend) {
        return cloud().send(cloud().account(), msg);
    }

    /** Messages arriving in the open session are read at once; other values ("all", NONE) open none. */
    public void setChattingAccount(String account, SessionTypeEnum type) {
        cloud().setChatting(account);
    }

    public void clearUnreadCount(String account, SessionTypeEnum type) {
        cloud().clearUnread(cloud().account(), account, type);
    }

    public void deleteRecentContact2(String account, SessionTypeEnum type) {
        cloud().deleteRecent(cloud().account(), account, type);
    }

    public void clearChattingHistory(String account, SessionTypeEnum type) {
        cloud().clearHistory(cloud().account(), account, type);
    }

    public InvocationFuture<List<RecentContact>> queryRecentContacts() {
        return InvocationFuture.ok(cloud().recentContacts(cloud().account()));
    }

    public int getTotalUnreadCount() {
        return cloud().totalUnread(cloud().account());
    }

    /** Up to limit messages of the session, oldest first, skipping the newest offset ones. */
    public InvocationFuture<List<IMMessage>> queryMessageList(String account, SessionTypeEnum type, int offset, int limit) {
        return InvocationFuture.ok(cloud().history(cloud().account(), account, type, offset, limit));
    }
}
