// Stands in for NetEase IM's AuthService: logs the app's client in and out of the in-memory cloud.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.InvocationFuture;

public class AuthService {
    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        return ImCloud.get().login(info.getAccount(), info.getToken());
    }

    public void logout() {
        ImCloud.get().logout();
    }
}
