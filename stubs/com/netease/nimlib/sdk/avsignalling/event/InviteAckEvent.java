// Stands in for NetEase IM's InviteAckEvent: the invitee's accept or reject.
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;

public class InviteAckEvent extends ChannelCommonEvent {
    public InviteAckEvent(SignallingEventType type, ChannelBaseInfo info, String from, String to, String requestId, String customInfo) {
        super(type, info, from, to, requestId, customInfo);
    }
}
