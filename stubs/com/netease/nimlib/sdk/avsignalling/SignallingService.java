// Stands in for NetEase IM's SignallingService: call signalling of the logged-in account through the in-memory cloud.
package com.netease.nimlib.sdk.avsignalling;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.avsignalling.builder.CallParamBuilder;
import com.netease.nimlib.sdk.avsignalling.builder.InviteParamBuilder;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;
import com.netease.nimlib.sdk.avsignalling.model.ChannelFullInfo;

public class SignallingService {
    private static ImCloud cloud() {
        return ImCloud.get();
    }

    /** Opens a channel and invites the callee; fails with 10202 when the callee is offline. */
    public InvocationFuture<ChannelFullInfo> call(CallParamBuilder p) {
        return cloud().call(cloud().account(), p.getChannelType(), p.getAccountId(), p.getRequestId(), p.getCustomInfo());
    }

    public InvocationFuture<Void> invite(InviteParamBuilder p) {
        return cloud().invite(cloud().account(), p.getChannelId(), p.getAccountId(), p.getRequestId(), null);
    }

    /**
     * This stub ignores uid and offlineEnabled, while the SDK uses them as the member's uid in the
     * channel and to keep the notice for offline members.
     */
    public InvocationFuture<ChannelFullInfo> join(String channelId, long uid, String customInfo, boolean offlineEnabled) {
        return cloud().join(cloud().account(), channelId, customInfo);
    }

    /** Fails with 10404 when there is no such channel. */
    public InvocationFuture<ChannelBaseInfo> queryChannelInfo(String channelId) {
        return cloud().channelInfo(channelId);
    }

    public InvocationFuture<ChannelFullInfo> acceptInviteAndJoin(InviteParamBuilder p, long uid) {
        return cloud().acceptInvite(cloud().account(), p.getChannelId(), p.getAccountId(), p.getRequestId());
    }

    public InvocationFuture<Void> rejectInvite(InviteParamBuilder p) {
        return cloud().rejectInvite(cloud().account(), p.getChannelId(), p.getAccountId(), p.getRequestId());
    }

    public InvocationFuture<Void> cancelInvite(InviteParamBuilder p) {
        return cloud().cancelInvite(cloud().account(), p.getChannelId(), p.getAccountId(), p.getRequestId());
    }

    /**
     * offlineEnabled is ignored here and in close, so no notice is kept for offline members as the
     * SDK can.
     */
    public InvocationFuture<Void> leave(String channelId, boolean offlineEnabled, String customInfo) {
        return cloud().leave(cloud().account(), channelId, customInfo);
    }

    public InvocationFuture<Void> sendControl(String channelId, String accountId, String customInfo) {
        return cloud().control(cloud().account(), channelId, accountId, customInfo);
    }

    public InvocationFuture<Void> close(String channelId, boolean offlineEnabled, String customInfo) {
        return cloud().close(cloud().account(), channelId, customInfo);
    }
}
