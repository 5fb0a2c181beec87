package com.hospital.common.entry

import java.io.Serializable

/**
 * account_list must put the patient's accid first; patient_accid is optional, and chat_type 4
 * means group chat.
 */
data class TeamChatData(
    var chat_id:String,//聊天id
    var chat_type:Int,//聊天类型(1 一对一图文 2 电话 3 视频 4群聊)
    var is_sponsor:Boolean,//用户是否是发起方
    var isPatientJoin:Boolean,//病患是否加入
    var patient_accid:String,// (选填)病患accid
    var account_list:List<String>)//会话双方加云信的accid,第一个必须为病患accid
:Serializable
