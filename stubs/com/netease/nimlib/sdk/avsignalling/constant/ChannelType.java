// Stands in for NetEase IM's ChannelType: the kind of a signalling channel.
package com.netease.nimlib.sdk.avsignalling.constant;

public enum ChannelType {
    AUDIO, VIDEO
}
