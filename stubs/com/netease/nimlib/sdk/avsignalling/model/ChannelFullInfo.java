// Stands in for NetEase IM's ChannelFullInfo: a signalling channel with the accounts in it.
package com.netease.nimlib.sdk.avsignalling.model;

import java.util.List;

public class ChannelFullInfo extends ChannelBaseInfo {
    private final List<String> members;

    public ChannelFullInfo(ChannelBaseInfo info, List<String> members) {
        super(info.getChannelId(), info.getType(), info.getCreatorAccountId());
        this.members = members;
    }

    public List<String> getMembers() {
        return members;
    }
}
