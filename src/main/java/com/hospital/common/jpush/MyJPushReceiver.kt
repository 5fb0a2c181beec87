package com.hospital.common.jpush

import android.content.Context
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.blankj.rxbus.RxBus
import com.hospital.common.common.Msg
import com.hospital.common.util.AppUtils
import com.hospital.common.util.PackageUtils
import com.vise.log.ViseLog
import org.json.JSONObject

class MyJPushReceiver : JPushMessageReceiver() {

    override fun onRegister(context: Context?, registerId: String?) {

    }

    override fun onMessage(context: Context?, msg: CustomMessage?) {
        ViseLog.d(msg)
    }

    override fun onNotifyMessageArrived(context: Context?, msg: NotificationMessage?) {
        ViseLog.d(msg)
        // Code 12 is posted for every arriving notification, whatever it contains.
        RxBus.getDefault().post(Msg(Msg.MSG_UPDATE_H5_UNREAD_COUNT))

    }

    override fun onAliasOperatorResult(context: Context?, message: JPushMessage?) {
        ViseLog.d(message)
    }

    override fun onTagOperatorResult(context: Context?, message: JPushMessage?) {
        ViseLog.d(message)
    }

    override fun onCheckTagOperatorResult(context: Context?, message: JPushMessage?) {
        ViseLog.d(message)
    }

    override fun onNotifyMessageOpened(context: Context?, msg: NotificationMessage?) {
        ViseLog.d(msg)

        // The app in the background is brought to the front before routing. If it is not running,
        // it is only launched and the extras are not routed.
        if (AppUtils.isAppInBackground(context)) {
            AppUtils.setTopApp(context)
            goToPage(msg)
        } else if (AppUtils.isRunningForeground(context)) {
            goToPage(msg)
        } else {
            PackageUtils.startApp(context, context?.packageName)
        }



    }

    fun goToPage(msg: NotificationMessage?) {


        // Without extras there is no type to route on, so nothing is posted.
        if (msg?.notificationExtras.isNullOrEmpty()) {
            return
        }

        val jsonObject = JSONObject(msg?.notificationExtras)
        // optInt gives 0 when type is missing or not numeric, so no branch runs. Other unlisted
        // types are ignored as well.
        when (jsonObject.optInt("type")) {
            2 -> {
                RxBus.getDefault().post(Msg(Msg.MSG_PAGE_INQUIRE, jsonObject.opt("business_id").toString()))
            }
            3 -> {
                RxBus.getDefault().post(Msg(Msg.MSG_PRESCRIBE_LIST))
            }
            9 -> {
                val list = arrayListOf<String>()
                val isSponsor = jsonObject.optBoolean("is_sponsor")
                if (isSponsor) {
                    list.add("apply")
                } else {
                    list.add("join")
                }
                list.add(jsonObject.opt("business_id").toString())
               // Code 32 carries a list: the role first, then the business id.
               RxBus.getDefault().post(Msg(Msg.MSG_CONSULTATION_DETAIL, list))
            }
        }

    }
}
