// Stands in for NetEase IM's SystemMessageService: the logged-in account's system messages in the in-memory cloud.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.constant.SystemMessageStatus;
import com.netease.nimlib.sdk.msg.constant.SystemMessageType;
import com.netease.nimlib.sdk.msg.model.SystemMessage;

import java.util.List;

public class SystemMessageService {
    private static ImCloud cloud() {
        return ImCloud.get();
    }

    /** Newest first. */
    public InvocationFuture<List<SystemMessage>> querySystemMessageByType(List<SystemMessageType> types, int offset, int limit) {
        return InvocationFuture.ok(cloud().systemMessages(cloud().account(), types, offset, limit));
    }

    public void setSystemMessageStatus(long messageId, SystemMessageStatus status) {
        cloud().setSystemMessageStatus(cloud().account(), messageId, status);
    }

    public int querySystemMessageUnreadCountByType(List<SystemMessageType> types) {
        return cloud().unreadSystemMessages(cloud().account(), types);
    }

    public void resetSystemMessageUnreadCountByType(List<SystemMessageType> types) {
        cloud().readSystemMessages(cloud().account(), types);
    }
}
