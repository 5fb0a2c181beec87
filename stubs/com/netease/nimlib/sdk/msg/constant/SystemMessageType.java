// Stands in for NetEase IM's SystemMessageType: the kind of a system message.
package com.netease.nimlib.sdk.msg.constant;

public enum SystemMessageType {
    AddFriend
}
