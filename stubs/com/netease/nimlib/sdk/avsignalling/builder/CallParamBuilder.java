// Stands in for NetEase IM's CallParamBuilder: a call to make (new channel plus invite).
package com.netease.nimlib.sdk.avsignalling.builder;

import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;

public class CallParamBuilder {
    private final ChannelType channelType;
    private final String accountId;
    private final String requestId;
    private String customInfo;

    public CallParamBuilder(ChannelType channelType, String accountId, String requestId) {
        this.channelType = channelType;
        this.accountId = accountId;
        this.requestId = requestId;
    }

    /**
     * Only custom info can be set here, while the SDK's builder also takes further options such as
     * offline delivery.
     */
    public CallParamBuilder customInfo(String customInfo) {
        this.customInfo = customInfo;
        return this;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCustomInfo() {
        return customInfo;
    }
}
