// Stands in for NetEase IM's VerifyType: how a friend is added.
package com.netease.nimlib.sdk.friend.constant;

public enum VerifyType {
    VERIFY_REQUEST
}
