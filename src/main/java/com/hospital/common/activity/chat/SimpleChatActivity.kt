/*
 * Hosts a one-to-one chat screen with an agent, built on IMBaseActivity, which the companion start
 * method launches with the agent's id, account, name and initial online status as intent extras.
 * onCreate marks the session as a robot session, seeds status from the extras and keeps it current
 * from incoming online-state tips. sendMessage uses that status to pick which backend call
 * delivers each outgoing message.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.Msg
import com.hospital.common.common.VoiceManager
import com.hospital.common.http.Api
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import org.json.JSONObject

class SimpleChatActivity : IMBaseActivity() {

    /**
     * Read lazily from the intent, so it is only available once the activity has its starting
     * intent.
     */
    private val agentName: String by lazy { intent.getStringExtra("agent_name") }
    private val agentId: Int by lazy { intent.getIntExtra("agent_id", 0) }
    private var status = 0

    override fun getLayoutResource(): Int = R.layout.activity_contact_chat

    companion object {
        fun start(
            activity: Activity,
            to_id: Int,
            to_accid: String,
            agentName: String,
            status: Int
        ) {

            val starter = Intent(activity, SimpleChatActivity::class.java).apply {
                putExtra("agent_id", to_id)
                putExtra("to_accid", to_accid)
                putExtra("agent_name", agentName)
                // Session type 1 here, whereas the consultation screen uses 2.
                putExtra("session_type", 1)
                putExtra("status", status)
                putExtra("account_list", arrayOf<String>())
            }
            activity.startActivity(starter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener { finish() }
        this.setRobot(true)
        // Starting online state: 1 means online, 0 (also the default when the extra is absent)
        // means offline.
        this.status = intent.getIntExtra("status", 0)

        // Only tips whose JSON type is Msg.CUSTOM_IS_ONLINE change status; for example {"type":
        // CUSTOM_IS_ONLINE, "isOnLine": false} sets it to 0 and routes later sends through
        // sendRobotMessage.
        this.setOnTipComming {
            val json = JSONObject(it)
            if (json.optInt("type") == Msg.CUSTOM_IS_ONLINE) {

                status = if (json.optBoolean("isOnLine")) {
                    1
                } else {
                    0
                }
            }
        }

        findViewById<TextView>(R.id.toolbarTitle).apply {
            text = agentName
        }
        updateBaseMessageList(0)
    }

    override fun onDestroy() {
        VoiceManager.stop()
        super.onDestroy()
    }

    override fun sendMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?) {
        // Backend message codes: text 1, image 2, audio 4, and 0 for any other kind.
        val type = when (msgTypeEnum) {
            MsgTypeEnum.text -> 1
            MsgTypeEnum.image -> 2
            MsgTypeEnum.audio -> 4
            else -> 0
        }

        // status 1 (agent online): send to the agent, otherwise to the robot
        if (status == 1 && !AppManager.isToAgent) {
            Api.sendCSMessage(
                to_id = agentId,
                type = type,
                content = content,
                success = {
                    sendNIMMessage(msgTypeEnum, content, ext)
                }

            )
        } else {
            var translatedContent: String? = null
            var duration: Long? = null

            // Only audio messages carrying an AudioExt supply transcribed text and duration; for
            // every other case both stay null.
            if (type == 4 && ext is AudioExt) {
                translatedContent = ext.content
                duration = ext.duration
            }
            Api.sendRobotMessage(
                to_id = agentId,
                type = type,
                content = content,
                audio_text = translatedContent,
                dur = duration
            ) {
            }
        }

    }

}
