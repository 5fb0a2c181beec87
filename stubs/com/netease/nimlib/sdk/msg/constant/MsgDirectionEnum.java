// Stands in for NetEase IM's MsgDirectionEnum: whether a message was sent or received by its holder.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgDirectionEnum {
    Out, In
}
