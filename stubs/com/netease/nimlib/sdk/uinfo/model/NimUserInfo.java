// Stands in for NetEase IM's NimUserInfo: the profile the in-memory cloud holds for an account.
package com.netease.nimlib.sdk.uinfo.model;

import java.io.Serializable;

public class NimUserInfo implements Serializable {
    private final String account;
    private final String name;
    private final String avatar;
    private final String signature;

    public NimUserInfo(String account, String name, String avatar, String signature) {
        this.account = account;
        this.name = name;
        this.avatar = avatar;
        this.signature = signature;
    }

    public String getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return account + " " + name;
    }
}
