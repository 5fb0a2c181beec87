// Stands in for NetEase IM's SignallingServiceObserver: tells the logged-in account of each signalling step aimed at it.
package com.netease.nimlib.sdk.avsignalling;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avsignalling.event.ChannelCommonEvent;

public class SignallingServiceObserver {
    public void observeOnlineNotification(Observer<ChannelCommonEvent> observer, boolean register) {
        ImCloud.get().observe("signal", observer, register);
    }
}
