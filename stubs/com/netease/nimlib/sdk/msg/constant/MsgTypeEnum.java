// Stands in for NetEase IM's MsgTypeEnum: the kind of an IM message.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    text, image, audio, location, tip, custom, notification
}
