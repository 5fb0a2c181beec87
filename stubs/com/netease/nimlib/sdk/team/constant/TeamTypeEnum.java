// Stands in for NetEase IM's TeamTypeEnum: the kind of a team.
package com.netease.nimlib.sdk.team.constant;

public enum TeamTypeEnum {
    Normal
}
