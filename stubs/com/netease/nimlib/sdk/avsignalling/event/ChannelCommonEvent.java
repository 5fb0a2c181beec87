// Stands in for NetEase IM's ChannelCommonEvent: a signalling step as the other party hears it.
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;

import java.io.Serializable;

public class ChannelCommonEvent implements Serializable {
    private final SignallingEventType eventType;
    private final ChannelBaseInfo channelBaseInfo;
    private final String fromAccountId;
    private final String toAccountId;
    private final String requestId;
    private final String customInfo;

    public ChannelCommonEvent(SignallingEventType eventType, ChannelBaseInfo channelBaseInfo, String fromAccountId,
                              String toAccountId, String requestId, String customInfo) {
        this.eventType = eventType;
        this.channelBaseInfo = channelBaseInfo;
        this.fromAccountId = fromAccountId;
        this.toAccountId = toAccountId;
        this.requestId = requestId;
        this.customInfo = customInfo;
    }

    public SignallingEventType getEventType() {
        return eventType;
    }

    public ChannelBaseInfo getChannelBaseInfo() {
        return channelBaseInfo;
    }

    public String getFromAccountId() {
        return fromAccountId;
    }

    public String getToAccountId() {
        return toAccountId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    @Override
    public String toString() {
        return eventType + " " + fromAccountId + "->" + toAccountId + " in " + channelBaseInfo.getChannelId() + " " + customInfo;
    }
}
