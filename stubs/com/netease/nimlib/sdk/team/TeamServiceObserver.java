// Stands in for NetEase IM's TeamServiceObserver: tells the logged-in account of changes to its teams.
package com.netease.nimlib.sdk.team;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.util.List;

public class TeamServiceObserver {
    public void observeTeamUpdate(Observer<List<Team>> observer, boolean register) {
        ImCloud.get().observe("teamUpdate", observer, register);
    }

    public void observeTeamRemove(Observer<Team> observer, boolean register) {
        ImCloud.get().observe("teamRemove", observer, register);
    }

    public void observeMemberUpdate(Observer<List<TeamMember>> observer, boolean register) {
        ImCloud.get().observe("memberUpdate", observer, register);
    }

    public void observeMemberRemove(Observer<List<TeamMember>> observer, boolean register) {
        ImCloud.get().observe("memberRemove", observer, register);
    }
}
