// Stands in for NetEase IM's InviteParamBuilder: names an invite by channel, the other account and request id.
package com.netease.nimlib.sdk.avsignalling.builder;

public class InviteParamBuilder {
    private final String channelId;
    private final String accountId;
    private final String requestId;

    public InviteParamBuilder(String channelId, String accountId, String requestId) {
        this.channelId = channelId;
        this.accountId = accountId;
        this.requestId = requestId;
    }

    public String getChannelId() {
        return channelId;
    }

    /** The invitee when inviting or cancelling; the inviter when accepting or rejecting. */
    public String getAccountId() {
        return accountId;
    }

    public String getRequestId() {
        return requestId;
    }
}
