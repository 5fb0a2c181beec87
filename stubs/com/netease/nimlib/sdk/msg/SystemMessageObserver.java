// Stands in for NetEase IM's SystemMessageObserver: tells of system messages arriving for the logged-in account.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.ImCloud;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.SystemMessage;

public class SystemMessageObserver {
    public void observeReceiveSystemMsg(Observer<SystemMessage> observer, boolean register) {
        ImCloud.get().observe("system", observer, register);
    }
}
