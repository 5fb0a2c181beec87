// Stands in for NetEase IM's SessionTypeEnum: the kind of a chat session.
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    None, P2P, Team
}
