// Stands in for NetEase IM's ControlEvent: a control message inside a channel (customInfo holds it).
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;

public class ControlEvent extends ChannelCommonEvent {
    public ControlEvent(SignallingEventType type, ChannelBaseInfo info, String from, String to, String requestId, String customInfo) {
        super(type, info, from, to, requestId, customInfo);
    }
}
