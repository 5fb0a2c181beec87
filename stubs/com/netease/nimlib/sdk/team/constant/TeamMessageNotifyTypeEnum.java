// Stands in for NetEase IM's TeamMessageNotifyTypeEnum: whether a team's messages notify its member.
package com.netease.nimlib.sdk.team.constant;

public enum TeamMessageNotifyTypeEnum {
    All, Mute
}
