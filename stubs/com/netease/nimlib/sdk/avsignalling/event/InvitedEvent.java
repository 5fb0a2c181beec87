// Stands in for NetEase IM's InvitedEvent: an invite into a channel.
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;

public class InvitedEvent extends ChannelCommonEvent {
    public InvitedEvent(SignallingEventType type, ChannelBaseInfo info, String from, String to, String requestId, String customInfo) {
        super(type, info, from, to, requestId, customInfo);
    }
}
