package com.hospital.common.jpush

import com.hospital.common.common.AppManager
import com.huawei.hms.push.RemoteMessage
import com.netease.nimlib.sdk.mixpush.HWPushMessageService
import com.vise.log.ViseLog

class MyHWPushService : HWPushMessageService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        ViseLog.d(remoteMessage?.dataOfMap)
        // dataOfMap is null when remoteMessage is null, and is passed on as is.
        AppManager.setOutLinePushMessage(remoteMessage?.dataOfMap)
    }
}
