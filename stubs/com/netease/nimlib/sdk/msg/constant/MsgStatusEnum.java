// Stands in for NetEase IM's MsgStatusEnum: the state of a stored message.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgStatusEnum {
    success, fail, unread, read
}
