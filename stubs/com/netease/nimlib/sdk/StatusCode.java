// Stands in for NetEase IM's StatusCode: the login state the in-memory IM cloud reports.
package com.netease.nimlib.sdk;

public enum StatusCode {
    LOGINED, LOGOUT, KICKOUT, KICK_BY_OTHER_CLIENT
}
