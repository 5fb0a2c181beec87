// Stands in for NetEase IM's VerifyTypeEnum: how people may join a team.
package com.netease.nimlib.sdk.team.constant;

public enum VerifyTypeEnum {
    Free
}
