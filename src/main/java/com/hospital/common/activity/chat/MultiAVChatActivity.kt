/*
 * Runs a multi-party audio or video consultation screen that joins a NERtc media channel and, for
 * the sponsor, creates or rejoins a NIM signalling channel that invites the other participants.
 * NERtc callbacks add and remove entries in listVideoLive, and each change redraws a six-column
 * grid whose layout and span sizes depend on how many tiles there are. Participant uids are
 * derived from account strings, and mapUid maps them back to accounts so audio tiles can show
 * avatars loaded into mapUser. The engine is initialised in onCreate before joinRoom, and
 * leaveRoom in onDestroy tears everything down, using isEndConsultation to decide whether the
 * signalling channel is closed for everyone.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.activity.record.PatientCaseListActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.customview.VH
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.entry.TeamChatData
import com.hospital.common.http.Api
import com.hospital.common.other.SimpleRequestCallback
import com.hospital.common.util.ScreenUtils
import com.netease.lava.nertc.sdk.NERtcCallback
import com.netease.lava.nertc.sdk.NERtcEx
import com.netease.lava.nertc.sdk.video.NERtcRemoteVideoStreamType
import com.netease.lava.nertc.sdk.video.NERtcVideoView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.avsignalling.SignallingService
import com.netease.nimlib.sdk.avsignalling.SignallingServiceObserver
import com.netease.nimlib.sdk.avsignalling.builder.CallParamBuilder
import com.netease.nimlib.sdk.avsignalling.builder.InviteParamBuilder
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType
import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType
import com.netease.nimlib.sdk.avsignalling.event.ChannelCloseEvent
import com.netease.nimlib.sdk.avsignalling.event.ChannelCommonEvent
import com.netease.nimlib.sdk.avsignalling.event.ControlEvent
import com.netease.nimlib.sdk.avsignalling.event.InviteAckEvent
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import com.vise.log.ViseLog
import org.json.JSONObject

class MultiAVChatActivity : BaseActivity() {

    companion object {
        /**
         * Only this entry point puts the serialized TeamChatData under the "teamChatData" key that
         * the teamChatData property reads back.
         */
        fun start(activity: Activity, data: TeamChatData) {
            var intent = Intent(activity, MultiAVChatActivity::class.java)
            intent.putExtra("teamChatData", data)
            activity.startActivity(intent)
        }
    }


    /**
     * Read on first use; if the activity is launched without this extra, the cast to a non-null
     * TeamChatData throws.
     */
    private val teamChatData: TeamChatData by lazy {
        intent.getSerializableExtra("teamChatData") as TeamChatData
    }


    /**
     * One grid tile: the participant's account, their NERtc uid, whether it is this device, and
     * whether it shows an avatar cover instead of a video canvas.
     */
    data class VideoLive(val account: String, val uid: Long, val isLocal: Boolean, var isAudio: Boolean)


    /**
     * Tile order and count shared by the NERtc callbacks, the adapter and the span lookup; every
     * mutation is followed by notifyDataSetChanged because layout choice depends on the total
     * size.
     */
    private val listVideoLive: ArrayList<VideoLive> = ArrayList()


    private val neRtcCallback = object : NERtcCallback {

        /**
         * A non-zero result is treated as a failed join and adds no tile; on success the local
         * tile is appended with isAudio true when chat_type is 2.
         */
        override fun onJoinChannel(result: Int, channelId: Long, elapsed: Long) {
            if (result != 0) return
            listVideoLive.add(VideoLive(LoginManager.yx_account, account2Uid(LoginManager.yx_account),
                    true, teamChatData.chat_type == 2))
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }

        override fun onLeaveChannel(result: Int) {
            // Removes only the first local entry, which onJoinChannel added.
            val find = listVideoLive.firstOrNull { it.isLocal }
            if (find != null) {
                listVideoLive.remove(find)
            }
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }

        override fun onClientRoleChange(oldRole: Int, newRole: Int) {
        }

        override fun onDisconnect(reason: Int) {
        }

        override fun onUserJoined(uid: Long) {
            // Members of an audio consultation send no video, so their tile comes with the join.
            if (teamChatData.chat_type == 2) onUserVideoStart(uid, 0)
        }

        override fun onUserLeave(uid: Long, reason: Int) {
            // Mirrors onUserJoined: in audio consultations the tile is removed on leave, because
            // no video-stop event will arrive.
            if (teamChatData.chat_type == 2) onUserVideoStop(uid)
        }

        override fun onUserVideoStart(uid: Long, maxProfile: Int) {
            // Appends without checking for an existing uid; the account comes from mapUid, so a
            // uid not built from the team's accounts gets an empty account.
            listVideoLive.add(VideoLive(uid2Account(uid), uid, false,
                    teamChatData.chat_type == 2))
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }

        override fun onUserAudioStop(uid: Long) {
        }

        override fun onUserVideoStop(uid: Long) {
            // Only the first tile with this uid is removed.
            val find = listVideoLive.firstOrNull { it.uid == uid }
            if (find != null) {
                listVideoLive.remove(find)
            }
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }

        override fun onUserAudioStart(uid: Long) {
        }

    }


    inner class VideoLiveAdapter : RecyclerView.Adapter<VH>() {

        /**
         * The layout is chosen from the total item count, not the position, so every tile shares
         * one layout; for example 3 or 4 tiles all inflate item_video_live4.
         */
        override fun getItemViewType(position: Int): Int {
            return when (itemCount) {
                0, 1 -> R.layout.item_video_live0
                2 -> R.layout.item_video_live2
                3, 4 -> R.layout.item_video_live4
                5, 6 -> R.layout.item_video_live6
                else -> 0
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // The view type is itself a layout resource id, so it is inflated directly.
            return VH(LayoutInflater.from(this@MultiAVChatActivity).inflate(viewType, parent, false))
        }

        override fun getItemCount(): Int {
            return listVideoLive.size
        }

        override fun onBindViewHolder(vh: VH, position: Int) {
            // Each layout uses its own view ids for the renderer and cover, so the binding looks
            // them up per layout before the shared update.
            when (getItemViewType(position)) {
                R.layout.item_video_live0 -> {
                    val render = vh.v.findViewById<NERtcVideoView>(R.id.renderer0)
                    val coverImage = vh.v.findViewById<ImageView>(R.id.coverImage0)
                    updateVideoLive(position, render, coverImage)
                }
                R.layout.item_video_live2 -> {
                    val render = vh.v.findViewById<NERtcVideoView>(R.id.renderer2)
                    val coverImage = vh.v.findViewById<ImageView>(R.id.coverImage2)
                    updateVideoLive(position, render, coverImage)
                }
                R.layout.item_video_live4 -> {
                    val render = vh.v.findViewById<NERtcVideoView>(R.id.renderer4)
                    val coverImage = vh.v.findViewById<ImageView>(R.id.coverImage4)
                    updateVideoLive(position, render, coverImage)
                }
                R.layout.item_video_live6 -> {
                    val render = vh.v.findViewById<NERtcVideoView>(R.id.renderer6)
                    val coverImage = vh.v.findViewById<ImageView>(R.id.coverImage6)
                    updateVideoLive(position, render, coverImage)
                }
            }
        }

        private fun updateVideoLive(position: Int, render: NERtcVideoView, coverImage: ImageView) {
            val videoLive = listVideoLive[position]
            // Video tiles hide the cover and attach a NERtc canvas; local tiles start preview and
            // enable the camera, remote tiles subscribe to the high-quality stream of that uid.
            if (!videoLive.isAudio) {
                coverImage.visibility = View.GONE
                if (videoLive.isLocal) {
                    NERtcEx.getInstance().setupLocalVideoCanvas(render)
                    NERtcEx.getInstance().startVideoPreview()
                    NERtcEx.getInstance().enableLocalVideo(true)
                } else {
                    NERtcEx.getInstance().setupRemoteVideoCanvas(render, videoLive.uid)
                    NERtcEx.getInstance().subscribeRemoteVideoStream(videoLive.uid,
                            NERtcRemoteVideoStreamType.kNERtcRemoteVideoStreamTypeHigh, true)
                }
            } else {
                coverImage.visibility = View.VISIBLE
                // mapUser is filled asynchronously in onCreate; until it arrives the avatar is
                // null and Glide shows the placeholder, and the later notifyDataSetChanged reloads
                // it.
                val nimUserInfo = mapUser[videoLive.account]
                Glide.with(this@MultiAVChatActivity)
                        .load(nimUserInfo?.avatar)
                        .circleCrop()
                        .override(ScreenUtils.dip2px(this@MultiAVChatActivity, 60f))
                        .placeholder(R.mipmap.ic_logo)
                        .into(coverImage)
            }
        }

    }


    /**
     * Keyed by account and filled once by AppManager.getUserInfoList.
     */
    private val mapUser = LinkedHashMap<String, NimUserInfo>()
    /**
     * Reverse of account2Uid for the patient and team accounts, filled in onCreate so remote uids
     * can be turned back into accounts.
     */
    private val mapUid = LinkedHashMap<Long, String>()


    private fun account2Uid(account: String): Long {
        // Needs an account with a numeric second underscore-separated piece, or split/toLong
        // throws; for example "x_15" with appType 1 gives 15 + 4294967296 = 4294967311, and with
        // any other appType 15 + 8589934592 = 8589934607.
        return account.split("_")[1].toLong() + if (AppManager.appType == 1) 4294967296L else 8589934592L
    }


    private fun uid2Account(uid: Long): String {
        // Uids not built from the team's accounts map to an empty string.
        return mapUid[uid] ?: ""
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_avchat)
        ImmersionBar.with(this)
                .navigationBarColor(R.color.colorWhite)
                .keyboardEnable(true)
                .init()
        findViewById<TextView>(R.id.toolbarTitle).text = "会诊"
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener {
            onBackPressed()
        }
        // Case buttons exist only when appType is 2; both pass the numeric second piece of
        // patient_accid as an Int, so that piece must parse.
        if (AppManager.appType == 2) {
            findViewById<TextView>(R.id.medicalCase).visibility = View.VISIBLE
            findViewById<TextView>(R.id.medicalCase).setOnClickListener {
                val intent = Intent(this, PatientCaseListActivity::class.java)
                intent.putExtra("patientId", teamChatData.patient_accid.split("_")[1].toInt())
                intent.putExtra("type", 1)
                startActivity(intent)
            }
            findViewById<TextView>(R.id.medicalImage).visibility = View.VISIBLE
            findViewById<TextView>(R.id.medicalImage).setOnClickListener {
                val intent = Intent(this, PatientCaseListActivity::class.java)
                intent.putExtra("patientId", teamChatData.patient_accid.split("_")[1].toInt())
                // The two string literals differ, so the comparison is false and type 2 is sent.
                intent.putExtra("type", if ("doctor_jiangxi_" == "doctor_youyi_") 5 else 2)
                startActivity(intent)
            }
        }
        findViewById<TextView>(R.id.toolbarSubtitle).text = "结束会诊"
        findViewById<TextView>(R.id.toolbarSubtitle).visibility = View.GONE
        findViewById<TextView>(R.id.toolbarSubtitle).setOnClickListener {
            endConsultation()
        }

        // The engine must be initialised with this callback before joinRoom calls joinChannel, or
        // no tile events reach listVideoLive.
        NERtcEx.getInstance().init(this, AppManager.nimAppKey, neRtcCallback, null)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 6).also {
            it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Six spans per row: 2 tiles take 3 each, 3 tiles put the first on a full row
                    // and two halves below, and 5 tiles give the first two 3 spans each and the
                    // last three 2 spans each.
                    return when (listVideoLive.size) {
                        0, 1 -> 6
                        2 -> 3
                        3 -> if (position < 1) 6 else 3
                        4 -> 3
                        5 -> if (position < 2) 3 else 2
                        6 -> 2
                        else -> 6
                    }
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = VideoLiveAdapter()

        // The patient comes first, then the team; every account is mapped to its derived uid
        // before joining so remote uids can be resolved.
        val listAccount = ArrayList<String>().apply {
            add(teamChatData.patient_accid)
            addAll(teamChatData.account_list)
        }
        listAccount.forEach { account ->
            mapUid[account2Uid(account)] = account
        }
        AppManager.getUserInfoList(listAccount) { users ->
            mapUser.putAll(users)
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }

        findViewById<TextView>(R.id.agree).visibility = View.GONE

        // Signalling setup and the NERtc join happen here, after mapUid and the callback are in
        // place.
        joinRoom()

        // The sponsor's hang-up button ends the consultation for everyone through the server;
        // other members only leave through onBackPressed.
        if (teamChatData.is_sponsor) {
            findViewById<TextView>(R.id.hungUp).text = "结束会诊"
            findViewById<TextView>(R.id.hungUp).setOnClickListener {
                endConsultation()
            }
        } else {
            findViewById<TextView>(R.id.hungUp).text = "挂断"
            findViewById<TextView>(R.id.hungUp).setOnClickListener {
                onBackPressed()
            }
        }
        if (teamChatData.chat_type == 3) {
            findViewById<TextView>(R.id.changeCamera).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.changeCamera).visibility = View.GONE
        }

        findViewById<TextView>(R.id.mute).setOnClickListener {
            // The button's selected state is flipped alongside the engine, and the new mute value
            // is the inverse of what the engine currently reports.
            findViewById<TextView>(R.id.mute).isSelected = !findViewById<TextView>(R.id.mute).isSelected
            NERtcEx.getInstance().setRecordDeviceMute(!NERtcEx.getInstance().isRecordDeviceMute)
        }
        findViewById<TextView>(R.id.changeCamera).setOnClickListener {
            NERtcEx.getInstance().switchCamera()
        }
    }


    /**
     * Set only after the server confirms the end or a type-200 control message arrives; leaveRoom
     * reads it to decide between closing the signalling channel and merely leaving it.
     */
    private var isEndConsultation = false

    private fun endConsultation() {
        //结束会话
        ConfirmDialog().apply {
            arguments = Bundle().apply {
                putInt("type", 3)
            }
        }.withListener { type, _ ->
            if (type == 1) {
                Api.endConsultation(1, teamChatData.chat_id) {
                    isEndConsultation = true
                    finish()
                }
            }
        }.show(supportFragmentManager, "ConfirmDialog")
    }


    override fun onBackPressed() {
        // When appType is 1, leaving needs a confirmation; the early return stops the immediate
        // exit, and super.onBackPressed runs only if the user confirms.
        if (AppManager.appType == 1) {
            ConfirmDialog().apply {
                arguments = Bundle().apply {
                    putString("content", "您确定退出会诊嘛？")
                    putInt("type", 100)
                }
            }.withListener { type, _ ->
                if (type == 1) {
                    super.onBackPressed()
                }
            }.show(supportFragmentManager, "ConfirmDialog")

            return
        }
        super.onBackPressed()
    }


    private val onlineObserver = Observer<ChannelCommonEvent> { t ->
        ViseLog.d(t)
        when (t.eventType) {
            SignallingEventType.ACCEPT -> {
                val event = t as InviteAckEvent
            }
            SignallingEventType.REJECT -> {
                val event = t as InviteAckEvent
            }
            SignallingEventType.CLOSE -> {
                val event = t as ChannelCloseEvent
            }
            // Of the handled events, only a CONTROL whose customInfo JSON has type 200 changes
            // state: it marks the consultation ended and closes the screen.
            SignallingEventType.CONTROL -> {
                val event = t as ControlEvent
                val customInfo = event.customInfo
                val jsonObject = JSONObject(customInfo)
                if (jsonObject.optInt("type") == 200) {
                    isEndConsultation = true
                    //结束会诊
                    finish()
                }
            }
            else -> {}
        }
    }


    private fun joinRoomAndNotifyOther() {
        // Builds the invite list from the team, plus the patient when isPatientJoin is set,
        // excluding the current user; with nobody left no channel is created.
        val listAccount = ArrayList<String>().apply {
            if (teamChatData.isPatientJoin) {
                add(teamChatData.patient_accid)
            }
            addAll(teamChatData.account_list)
        }.filter { item -> item != LoginManager.yx_account }
        if (listAccount.isEmpty()) return

        // The first account is called, which creates the channel, using VIDEO only when chat_type
        // is 3; the serialized TeamChatData travels as customInfo.
        NIMClient.getService(SignallingService::class.java)
                .call(CallParamBuilder(
                        if (teamChatData.chat_type == 3) ChannelType.VIDEO else ChannelType.AUDIO,
                        listAccount.first(), "2")
                        .customInfo(Gson().toJson(teamChatData)))
                .setCallback(SimpleRequestCallback("呼叫") { channel ->
                    AppManager.chatId = channel.channelId

                    // After the channel exists its id is stored in AppManager.chatId and each
                    // remaining account is invited into it; for example others [A, B, C] means
                    // call A, then invite B and C.
                    listAccount.drop(1).forEach {
                        NIMClient.getService(SignallingService::class.java)
                                .invite(InviteParamBuilder(channel.channelId, it, "2"))
                                .setCallback(SimpleRequestCallback("邀请") {
                                })
                    }
                })
    }

    private fun joinXLRoom() {
        // Joins the signalling channel whose id is already stored in AppManager.chatId.
        NIMClient.getService(SignallingService::class.java)
                .join(AppManager.chatId, 0L, "", true)
                .setCallback(SimpleRequestCallback("加入房间") {
                })
    }

    private fun joinRoom() {
        // Only the sponsor touches signalling setup: a stored chatId is checked first and rejoined
        // if the channel still exists, and code 10404 leads to a new channel and fresh invites;
        // other failure codes leave signalling untouched.
        if (teamChatData.is_sponsor) {
            if (AppManager.chatId.isNotEmpty()) {
                NIMClient.getService(SignallingService::class.java)
                        .queryChannelInfo(AppManager.chatId).setCallback(object : RequestCallback<ChannelBaseInfo> {
                            override fun onSuccess(param: ChannelBaseInfo?) {
                                ViseLog.d(param)
                                joinXLRoom()
                            }

                            override fun onFailed(code: Int) {
                                ViseLog.d("查询频道信息失败:$code")
                                if (code == 10404) {
                                    //房间不存在
                                    joinRoomAndNotifyOther()
                                }
                            }

                            override fun onException(exception: Throwable?) {
                            }
                        })
            } else {
                joinRoomAndNotifyOther()
            }
        }
        // Every participant registers the observer and joins the media channel, whether or not
        // they are the sponsor.
        NIMClient.getService(SignallingServiceObserver::class.java).observeOnlineNotification(onlineObserver, true)
        // The channel name joins the second underscore piece of the literal, "_consultation_" and
        // the chat id, so chat 42 gives "jiangxi_consultation_42"; everyone in the same chat meets
        // in one channel under their derived uid.
        NERtcEx.getInstance().joinChannel(null, "${"doctor_jiangxi_".split("_")[1]}_consultation_${teamChatData.chat_id}", account2Uid(LoginManager.yx_account))
    }

    private fun leaveRoom() {
        // The local camera is disabled before leaving, and the engine is released last because
        // nothing uses it afterwards.
        NERtcEx.getInstance().enableLocalVideo(false)
        NERtcEx.getInstance().leaveChannel()
        NERtcEx.getInstance().release()

        NIMClient.getService(SignallingServiceObserver::class.java).observeOnlineNotification(onlineObserver, false)
        NIMClient.getService(SignallingService::class.java)
                .leave(AppManager.chatId, true, null)
        // A sponsor who leaves without ending keeps AppManager.chatId, so a later joinRoom can
        // rejoin the same channel; the channel is closed for all and the id cleared only once the
        // consultation is ended.
        if (teamChatData.is_sponsor) {
            //是创建者
            if (isEndConsultation) {
                //真正退出
                NIMClient.getService(SignallingService::class.java)
                        .close(AppManager.chatId, true, null)
                AppManager.chatId = ""
            }
        } else {
            AppManager.chatId = ""
        }
        // Only appType 2 is told through RxBus that this chat has ended.
        if (isEndConsultation && AppManager.appType == 2) {
            RxBus.getDefault().post(Msg(Msg.MSG_END_CONSULTATION, teamChatData.chat_id))
        }
    }


    override fun onDestroy() {
        // Teardown runs before super.onDestroy so the engine and observer are released while the
        // activity is still valid.
        leaveRoom()
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }

}
