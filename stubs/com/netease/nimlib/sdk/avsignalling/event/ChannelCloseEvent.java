// Stands in for NetEase IM's ChannelCloseEvent: the close of a channel.
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;

public class ChannelCloseEvent extends ChannelCommonEvent {
    public ChannelCloseEvent(SignallingEventType type, ChannelBaseInfo info, String from, String to, String requestId, String customInfo) {
        super(type, info, from, to, requestId, customInfo);
    }
}
