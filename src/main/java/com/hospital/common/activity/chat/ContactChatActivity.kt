/*
 * Chat screen for one NIM conversation, either one-to-one or a team, opened through start, which
 * packs the target account id, session type and account list into the intent. onCreate titles the
 * toolbar, wires the subtitle button to the contact info screen and registers two team observers.
 * onDestroy unregisters those observers before the superclass teardown. The observers close the
 * screen when the open team is removed and retitle it when that team changes. Sending is handed
 * straight to sendNIMMessage.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.activity.circle.ContactInfoActivity
import com.hospital.common.common.AppManager
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.TeamServiceObserver
import com.netease.nimlib.sdk.team.model.Team

class ContactChatActivity : IMBaseActivity() {

    override fun sendMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?) {
        this@ContactChatActivity.sendNIMMessage(msgTypeEnum, content, ext)
    }

    companion object {
        /**
         * The extra keys here must match the ones the screen reads back; session_type travels as a
         * plain Int.
         */
        fun start(activity: Activity, to_accid: String, session_type: Int, account_list: Array<String>) {
            val intent = Intent(activity, ContactChatActivity::class.java).apply {
                putExtra("to_accid", to_accid)
                putExtra("session_type", session_type)
                putExtra("account_list", account_list)
            }

            activity.startActivity(intent)
        }
    }

    override fun getLayoutResource() = R.layout.activity_contact_chat

    /**
     * Fires for every removed team, so it checks both the id and the session type; a P2P chat
     * whose id happens to equal a removed team's id stays open.
     */
    private val teamRemoveObserver = object : Observer<Team> {
        override fun onEvent(team: Team) {
            if (team.id == to_accid && session_type == SessionTypeEnum.Team) {
                finish()
            }
        }
    }
    /**
     * Updates arrive as a batch, and each team in it that matches the open team rewrites the
     * toolbar title.
     */
    private val teamUpdateObserver = object : Observer<List<Team>> {
        override fun onEvent(data: List<Team>) {
            for (team in data) {
                if (team.id == to_accid && session_type == SessionTypeEnum.Team) {
                    findViewById<TextView>(R.id.toolbarTitle).setText(team.name)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.toolbarSubtitle).setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            0,
            R.drawable.ic_gengduo_xinxi,
            0
        )

        findViewById<TextView>(R.id.toolbarSubtitle).setOnClickListener {
            // For team sessions, a user who is no longer a member gets a toast and stays here
            // instead of opening the info screen.
            if (session_type == SessionTypeEnum.Team) {
                val teamBlock = NIMClient.getService(TeamService::class.java).queryTeamBlock(to_accid)
                if (!teamBlock.isMyTeam) {
                    ToastUtil.showToast(this@ContactChatActivity, "你不在该群中,无法操作")
                    return@setOnClickListener
                }
            }
            ContactInfoActivity.start(
                this@ContactChatActivity, to_accid,
                if (session_type == SessionTypeEnum.P2P) {
                    1
                } else {
                    2
                }, account_list.toTypedArray()
            )
        }

        if (session_type == SessionTypeEnum.Team) {
            val teamBlock = NIMClient.getService(TeamService::class.java).queryTeamBlock(to_accid)
            findViewById<TextView>(R.id.toolbarTitle).setText(teamBlock.name)
        } else {
            // The title fills in later from the callback; if the account is absent from the
            // result, the name is null and the title is set to null.
            AppManager.getUserInfoList(listOf(to_accid)) { nimInfoList ->
                findViewById<TextView>(R.id.toolbarTitle).setText(nimInfoList.get(to_accid)?.name)
            }
        }

        updateBaseMessageList(0)

        // Registering with true must be paired with the false calls in onDestroy, or the SDK keeps
        // calling observers that belong to a finished activity.
        NIMClient.getService(TeamServiceObserver::class.java)
            .observeTeamRemove(teamRemoveObserver, true)

        NIMClient.getService(TeamServiceObserver::class.java)
            .observeTeamUpdate(teamUpdateObserver, true)
    }

    override fun onDestroy() {
        NIMClient.getService(TeamServiceObserver::class.java)
            .observeTeamRemove(teamRemoveObserver, false)

        NIMClient.getService(TeamServiceObserver::class.java)
            .observeTeamUpdate(teamUpdateObserver, false)

        super.onDestroy()
    }


}
