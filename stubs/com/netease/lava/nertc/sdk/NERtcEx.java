// Stands in for NERtc's engine (NERtcEx): carries no media. Joining and leaving report through the callback; the
// others in the call are the accounts in the IM stand-in's signalling channel of the logged-in account, so a remote
// user joins when the other party accepts or joins that channel and leaves when it leaves it. Renderers show which
// stream they are bound to.
package com.netease.lava.nertc.sdk;

import android.content.Context;

import com.netease.lava.nertc.sdk.video.NERtcRemoteVideoStreamType;
import com.netease.lava.nertc.sdk.video.NERtcVideoView;
import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.avsignalling.event.ChannelCommonEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NERtcEx {
    private static final NERtcEx instance = new NERtcEx();

    public static NERtcEx getInstance() {
        return instance;
    }

    private NERtcCallback callback;
    private String channel;
    private final Map<String, ChannelCommonEvent> others = new LinkedHashMap<>();
    private final Map<Long, NERtcVideoView> remoteCanvas = new HashMap<>();
    private final Set<Long> subscribed = new HashSet<>();
    private NERtcVideoView localCanvas;
    private boolean preview, localVideo, frontCamera = true, speakerphoneOn, recordDeviceMute;

    private final Observer<ChannelCommonEvent> signals = new Observer<ChannelCommonEvent>() {
        @Override
        public void onEvent(ChannelCommonEvent e) {
            switch (e.getEventType()) {
                case ACCEPT:
                case JOIN:
                    joined(e);
                    break;
                case LEAVE:
                    left(e.getFromAccountId());
                    break;
                default:
            }
        }
    };

    /** A fresh engine reporting to callback. */
    public int init(Context context, String appKey, NERtcCallback callback, Object options) {
        this.callback = null;
        release();
        this.callback = callback;
        return 0;
    }

    public int release() {
        leaveChannel();
        callback = null;
        localCanvas = null;
        remoteCanvas.clear();
        subscribed.clear();
        preview = localVideo = recordDeviceMute = speakerphoneOn = false;
        frontCamera = true;
        return 0;
    }

    public int joinChannel(String token, String channelName, long uid) {
        if (callback == null || channel != null) return -1;
        channel = channelName;
        ImCloud.get().observe("signal", signals, true);
        // Called at once, with an id hashed from the channel name and masked to an unsigned 32-bit
        // value; the real engine reports the join later, with an id the server assigns.
        callback.onJoinChannel(0, channelName.hashCode() & 0xffffffffL, 0);
        // Those already in the signalling channel the account heard of last are in the call.
        List<ChannelCommonEvent> heard = ImCloud.get().signals(ImCloud.get().account());
        if (heard.isEmpty()) return 0;
        String id = heard.get(heard.size() - 1).getChannelBaseInfo().getChannelId();
        Map<String, ChannelCommonEvent> in = new LinkedHashMap<>();
        for (ChannelCommonEvent e : heard) {
            if (!e.getChannelBaseInfo().getChannelId().equals(id)) continue;
            switch (e.getEventType()) {
                case INVITE:
                case ACCEPT:
                case JOIN:
                    in.put(e.getFromAccountId(), e);
                    break;
                case REJECT:
                case CANCEL_INVITE:
                case LEAVE:
                    in.remove(e.getFromAccountId());
                    break;
                case CLOSE:
                    in.clear();
                    break;
                default:
            }
        }
        for (ChannelCommonEvent e : in.values()) joined(e);
        return 0;
    }

    public int leaveChannel() {
        if (channel == null) return -1;
        ImCloud.get().observe("signal", signals, false);
        channel = null;
        others.clear();
        if (callback != null) callback.onLeaveChannel(0);
        return 0;
    }

    /**
     * The uid another account's app joins with: the number in its account plus 2^32 from the patients' app, 2^33 from
     * the doctors' (as the consultation screen derives it).
     */
    private static long uid(String account) {
        return Long.parseLong(account.split("_")[1]) + (account.startsWith("patient_") ? 1L << 32 : 1L << 33);
    }

    private static boolean video(ChannelCommonEvent e) {
        return e.getChannelBaseInfo().getType() == ChannelType.VIDEO;
    }

    private void joined(ChannelCommonEvent e) {
        String account = e.getFromAccountId();
        if (channel == null || others.containsKey(account)) return;
        others.put(account, e);
        callback.onUserJoined(uid(account));
        if (video(e)) callback.onUserVideoStart(uid(account), 0);
    }

    private void left(String account) {
        ChannelCommonEvent e = others.remove(account);
        if (e == null) return;
        if (video(e)) callback.onUserVideoStop(uid(account));
        callback.onUserLeave(uid(account), 0);
    }

    public int setupLocalVideoCanvas(NERtcVideoView view) {
        localCanvas = view;
        showLocal();
        return 0;
    }

    public int startVideoPreview() {
        preview = true;
        showLocal();
        return 0;
    }

    public int enableLocalVideo(boolean enable) {
        localVideo = enable;
        showLocal();
        return 0;
    }

    public int switchCamera() {
        frontCamera = !frontCamera;
        showLocal();
        return 0;
    }

    private void showLocal() {
        // Only a label is set on the view; the real renderer draws camera frames.
        if (localCanvas != null)
            localCanvas.show(preview || localVideo ? (frontCamera ? "front camera" : "back camera") : null);
    }

    public int setupRemoteVideoCanvas(NERtcVideoView view, long uid) {
        remoteCanvas.put(uid, view);
        showRemote(uid);
        return 0;
    }

    public int subscribeRemoteVideoStream(long uid, NERtcRemoteVideoStreamType type, boolean subscribe) {
        if (subscribe) subscribed.add(uid);
        else subscribed.remove(uid);
        showRemote(uid);
        return 0;
    }

    private void showRemote(long uid) {
        NERtcVideoView view = remoteCanvas.get(uid);
        if (view != null) view.show(subscribed.contains(uid) ? "user " + uid : null);
    }

    public int setSpeakerphoneOn(boolean on) {
        speakerphoneOn = on;
        return 0;
    }

    public boolean isSpeakerphoneOn() {
        return speakerphoneOn;
    }

    public int setRecordDeviceMute(boolean mute) {
        recordDeviceMute = mute;
        return 0;
    }

    public boolean isRecordDeviceMute() {
        return recordDeviceMute;
    }
}
