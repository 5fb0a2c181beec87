// Stands in for NetEase IM's ChannelBaseInfo: a signalling channel.
package com.netease.nimlib.sdk.avsignalling.model;

import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;

import java.io.Serializable;

public class ChannelBaseInfo implements Serializable {
    private final String channelId;
    private final ChannelType type;
    private final String creatorAccountId;

    public ChannelBaseInfo(String channelId, ChannelType type, String creatorAccountId) {
        this.channelId = channelId;
        this.type = type;
        this.creatorAccountId = creatorAccountId;
    }

    public String getChannelId() {
        return channelId;
    }

    public ChannelType getType() {
        return type;
    }

    public String getCreatorAccountId() {
        return creatorAccountId;
    }

    @Override
    public String toString() {
        return "channel " + channelId + " " + type + " by " + creatorAccountId;
    }
}
