// Stands in for NetEase IM's AuthServiceObserver: tells of the app's login status.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

public class AuthServiceObserver {
    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        ImCloud.get().observe("status", observer, register);
    }
}
