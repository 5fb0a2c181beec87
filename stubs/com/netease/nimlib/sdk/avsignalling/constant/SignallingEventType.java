// Stands in for NetEase IM's SignallingEventType: the steps of call signalling that reach the other party.
package com.netease.nimlib.sdk.avsignalling.constant;

public enum SignallingEventType {
    INVITE, CANCEL_INVITE, ACCEPT, REJECT, JOIN, LEAVE, CLOSE, CONTROL
}
