/*
 * Event object made of an integer code and an optional payload. The companion object defines the
 * codes, and as a data class two Msg values are equal only when both what and obj are equal.
 */
package com.hospital.common.common

data class Msg(val what: Int, val obj: Any? = null) {
    companion object {
        /**
         * TIP codes use 1000–1002, CUSTOM codes use 2000–2001, and MSG codes use 1–32. Since every
         * code shares the single what field, these ranges must not overlap.
         */
        const val TIP_SEND_GIFT = 1000 //发送礼物
        const val TIP_ANCHOR_LEAVE = 1001 //主播离开
        const val TIP_DOCTOR_INTRO = 1002 //医生介绍
        /*云信常量*/
        const val CUSTOM_IS_ONLINE = 2000 //是否在线
        const val CUSTOM_ENTER_CONSULTATION = 2001 //进入会诊

        /*常量*/
        const val MSG_EXIT = 1
        /**
         * Codes 1–4 are the general constants that appear before the basic group.
         */
        const val MSG_LOGOUT = 2
        const val MSG_RELOGIN = 3
        const val MSG_AVCHAT_FINISH = 4

        /*基础*/
        const val MSG_ADD_FRIEND_UNREAD_COUNT_CHANGE = 5
        /**
         * The basic codes run consecutively from 5 to 32, so the next unused value is 33.
         */
        const val MSG_AGREE_ADD_FRIEND = 6   //添加好友同意或拒绝
        const val MSG_DELETE_FRIEND = 7  //删除好友
        const val MSG_PRESCRIBE = 8  //开处方单成功
        const val MSG_PRESCRIPTION_DETAIL = 9  //处方单详情
        const val MSG_ADD_DYNAMIC_COMMENT = 10  //添加病例动态评论
        const val MSG_ADD_DYNAMIC_COMMENT_FINISH = 11  //添加病例动态评论结束
        const val MSG_UPDATE_H5_UNREAD_COUNT = 12  //修改H5消息未读数
        const val MSG_RECENT_CONTACT_UNREAD_COUNT_CHANGE = 13  //最近联系人未读数变化
        const val MSG_RECENT_CONTACT_CHANGE = 14  //添加删除了最近联系人
        const val MSG_END_CONSULTATION = 15  //主动离开会诊
        const val MSG_ISSUE_DYNAMIC_SUCCESS = 16  //发表病历动态成功
        const val MSG_SCAN_XTY_DEVICE_SUCCESS = 17  //扫描心通云设备成功
        const val MSG_CONTACT_MUTE_CHANGE = 18  //通讯录免打扰变化
        const val MSG_CONTACT_TAG_CHANGE = 19  //修改联系人标签
        const val MSG_CLEAR_MSG_HISTORY = 20  //删除消息记录
        const val MSG_DYNAMIC_DELETE = 21  //删除动态
        const val MSG_DYNAMIC_UPDATE = 22  //修改动态
        const val MSG_LIVE_LIST_UPDATE = 23  //直播列表更新
        const val MSG_STAMP_CA_SUCCESS = 24  //印章CA认证成功(机构CA)
        const val MSG_DOCTOR_DETAIL = 25  //点击医生，跳到医生详情
        const val MSG_EVALUATION = 26  //评价
        const val MSG_AUTH_RESULT = 27  //医生认证结果
        const val MSG_GZ_CA_FACE_SUCCESS = 28  //广州CA认证结果
        const val MSG_SCAN_RESULT = 29  //扫描结果
        const val MSG_PAGE_INQUIRE = 30  //跳转问诊页面
        const val MSG_PRESCRIBE_LIST = 31  //查看处方单列表
        const val MSG_CONSULTATION_DETAIL = 32  //查看会诊详情
    }
}
