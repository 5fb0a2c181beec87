// Stands in for NetEase IM's TeamFieldEnum: the team fields that can be set.
package com.netease.nimlib.sdk.team.constant;

public enum TeamFieldEnum {
    Name, ICON, Introduce, VerifyType
}
