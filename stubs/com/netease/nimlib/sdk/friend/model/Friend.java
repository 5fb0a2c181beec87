// Stands in for NetEase IM's Friend: one friend of the account.
package com.netease.nimlib.sdk.friend.model;

import java.io.Serializable;

public class Friend implements Serializable {
    private final String account;

    public Friend(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}
