// Stands in for NetEase IM's TeamService: teams as the logged-in account acts on them in the in-memory cloud.
package com.netease.nimlib.sdk.team;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TeamService {
    private static ImCloud cloud() {
        return ImCloud.get();
    }

    /**
     * The stub ignores type and postscript, which NetEase IM uses for the kind of team and the
     * note sent with the invitation; only fields and members reach the cloud.
     */
    public InvocationFuture<CreateTeamResult> createTeam(Map<TeamFieldEnum, ? extends Serializable> fields, TeamTypeEnum type, String postscript, List<String> members) {
        return cloud().createTeam(cloud().account(), fields, members);
    }

    public InvocationFuture<List<TeamMember>> queryMemberList(String teamId) {
        return cloud().memberList(teamId);
    }

    public List<Team> queryTeamListBlock() {
        return cloud().teams(cloud().account());
    }

    /** The team as the logged-in account sees it, or null when there is none with that id. */
    public Team queryTeamBlock(String teamId) {
        return cloud().team(cloud().account(), teamId);
    }

    public InvocationFuture<List<String>> addMembers(String teamId, List<String> accounts) {
        return cloud().addMembers(cloud().account(), teamId, accounts);
    }

    public InvocationFuture<Void> removeMember(String teamId, String account) {
        return cloud().removeMember(cloud().account(), teamId, account);
    }

    public InvocationFuture<Void> updateTeam(String teamId, TeamFieldEnum field, Serializable value) {
        return cloud().updateTeam(cloud().account(), teamId, field, value);
    }

    public InvocationFuture<Void> dismissTeam(String teamId) {
        return cloud().dismissTeam(cloud().account(), teamId);
    }

    public InvocationFuture<Void> muteTeam(String teamId, TeamMessageNotifyTypeEnum type) {
        return cloud().muteTeam(cloud().account(), teamId, type);
    }
}
