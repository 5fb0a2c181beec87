// Stands in for NetEase IM's CanceledInviteEvent: the inviter's cancel of an invite.
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;

public class CanceledInviteEvent extends ChannelCommonEvent {
    public CanceledInviteEvent(SignallingEventType type, ChannelBaseInfo info, String from, String to, String requestId, String customInfo) {
        super(type, info, from, to, requestId, customInfo);
    }
}
