// Stands in for NetEase IM's Team: a team as one account sees it in the in-memory cloud.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;

import java.io.Serializable;

public class Team implements Serializable {
    private final String id;
    private final String name;
    private final String icon;
    private final String introduce;
    private final String creator;
    private final int memberCount;
    private final boolean myTeam;
    private final TeamMessageNotifyTypeEnum messageNotifyType;

    public Team(String id, String name, String icon, String introduce, String creator, int memberCount, boolean myTeam, TeamMessageNotifyTypeEnum messageNotifyType) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.introduce = introduce;
        this.creator = creator;
        this.memberCount = memberCount;
        this.myTeam = myTeam;
        this.messageNotifyType = messageNotifyType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getCreator() {
        return creator;
    }

    public int getMemberCount() {
        return memberCount;
    }

    /** Whether the viewing account is still a member of a team that is not dismissed. */
    public boolean isMyTeam() {
        return myTeam;
    }

    public TeamMessageNotifyTypeEnum getMessageNotifyType() {
        return messageNotifyType;
    }

    @Override
    public String toString() {
        return "Team " + id + " " + name + " by " + creator + " (" + memberCount + ")";
    }
}
