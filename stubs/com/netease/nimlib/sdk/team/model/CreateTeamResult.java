// Stands in for NetEase IM's CreateTeamResult: the team just created.
package com.netease.nimlib.sdk.team.model;

import java.io.Serializable;

public class CreateTeamResult implements Serializable {
    private final Team team;

    public CreateTeamResult(Team team) {
        this.team = team;
    }

    public Team getTeam() {
        return team;
    }
}
