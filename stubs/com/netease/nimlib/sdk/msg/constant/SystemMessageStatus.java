// Stands in for NetEase IM's SystemMessageStatus: how a system message (friend request) was handled.
package com.netease.nimlib.sdk.msg.constant;

public enum SystemMessageStatus {
    init, passed, declined, ignored, expired
}
