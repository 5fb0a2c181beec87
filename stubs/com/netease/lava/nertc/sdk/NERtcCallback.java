// Stands in for NERtc's NERtcCallback: what the call engine stand-in reports about the channel and the others in it.
package com.netease.lava.nertc.sdk;

public interface NERtcCallback {
    void onJoinChannel(int result, long channelId, long elapsed);

    void onLeaveChannel(int result);

    void onClientRoleChange(int oldRole, int newRole);

    void onUserJoined(long uid);

    void onUserLeave(long uid, int reason);

    void onUserAudioStart(long uid);

    void onUserAudioStop(long uid);

    void onUserVideoStart(long uid, int maxProfile);

    void onUserVideoStop(long uid);

    void onDisconnect(int reason);
}
