// Stands in for NetEase IM's UserService: the profiles the in-memory cloud holds.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.List;

public class UserService {
    /** Accounts without a profile are left out. */
    public List<NimUserInfo> getUserInfoList(List<String> accounts) {
        return ImCloud.get().users(accounts);
    }

    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts) {
        return InvocationFuture.ok(ImCloud.get().users(accounts));
    }
}
