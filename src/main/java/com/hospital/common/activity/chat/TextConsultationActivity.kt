/*
 * Runs a group consultation chat on IMBaseActivity, opened through the companion start method with
 * the room account, chat id, module type, member accounts and whether the user started it.
 * onCreate sets the toolbar and, for the sponsor only, adds an end-consultation action behind a
 * confirmation dialog. Outgoing messages are recorded through sendConsultationMessage before being
 * handed to sendNIMMessage. On destroy an RxBus event tells listeners to refresh the unread count
 * for this chat.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.hospital.common.R
import com.hospital.common.common.Msg
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.entry.UpdateUnreadData
import com.hospital.common.http.Api
import com.hospital.common.http.CustomException
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum

class TextConsultationActivity : IMBaseActivity() {

    private val is_sponsor: Boolean by lazy { intent.getBooleanExtra("is_sponsor", false) }
    /**
     * Read lazily from the intent; later converted with toInt for sending, so it must hold a
     * numeric string or that send throws NumberFormatException.
     */
    internal val chat_id: String by lazy { intent.getStringExtra("chat_id") }
    internal val module_type: Int by lazy { intent.getIntExtra("module_type", 0) }

    companion object {
        fun start(
            activity: Activity,
            isSponsor: Boolean,
            moduleType: Int,
            room_id: String,
            chat_id: String,
            account_list: Array<String>
        ) {
            val starter = Intent(activity, TextConsultationActivity::class.java).apply {
                putExtra("is_sponsor", isSponsor)
                // The room id becomes the to_accid target, and session type 2 selects a group
                // session, unlike the one-to-one chat screen's 1.
                putExtra("to_accid", room_id)
                putExtra("module_type", moduleType)
                putExtra("chat_id", chat_id)
                putExtra("session_type", 2)
                putExtra("account_list", account_list)
            }
            activity.startActivity(starter)
        }
    }

    override fun onDestroy() {
        // Sent when the screen closes, including right after ending the consultation, so listeners
        // reset this chat's unread count to 0.
        RxBus.getDefault().post(Msg(Msg.MSG_UPDATE_H5_UNREAD_COUNT, UpdateUnreadData(0, chat_id, 6)))//更新未读数量
        super.onDestroy()
    }

    override fun getLayoutResource(): Int = R.layout.activity_text_consultation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.toolbarTitle).also {
            it.text = "会诊"
        }
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener { finish() }
        // Only the sponsor gets the end-consultation action; other members see just the title and
        // back button.
        if (is_sponsor) {

            findViewById<TextView>(R.id.toolbarSubtitle).also {
                it.text = "结束会诊"
                it.setOnClickListener {
                    ConfirmDialog().apply {
                        arguments = Bundle().apply {
                            putInt("type", 3)
                        }
                    }.withListener { text, res ->
                        if (text == 1) {
                            Api.endConsultation(
                                moduleType = module_type,
                                id = chat_id,
                                success = {
                                    RxBus.getDefault()
                                        .post(Msg(Msg.MSG_END_CONSULTATION, chat_id))
                                    finish()
                                }
                            )
                        }
                    }.show(supportFragmentManager, "ConfirmDialog")

                }
            }
        }
        updateBaseMessageList(0)
    }

    override fun sendMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?) {
        val type = when (msgTypeEnum) {
            MsgTypeEnum.text -> 1
            MsgTypeEnum.image -> 2
            MsgTypeEnum.audio -> 4
            else -> 0
        }
        // The type argument stays fixed at 1 while content_type carries the mapped message kind
        // (text 1, image 2, audio 4, other 0).
        Api.sendConsultationMessage(
            id = chat_id.toInt(),
            type = 1,
            content = content,
            content_type = type,
            success = {
                sendNIMMessage(msgTypeEnum, content, ext)
            },
            error = {
                if (it is CustomException) ToastUtil.showToast(this, it.msg)
            }
        )
    }


}
