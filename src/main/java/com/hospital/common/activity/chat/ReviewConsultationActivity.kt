/*
 * Chat screen for one review consultation record. The peer id, record id and prescription state
 * come from the launch intent, and the toolbar is titled with the peer's name looked up through
 * AppManager. Outgoing messages are first posted to the server with Api.sendReviewMessage and are
 * passed to sendNIMMessage only once that call succeeds. History is fetched from the server in
 * pages, mapped to ChatMessage and handed to the base class, whose firstMsgId, lastMsgId and
 * currentMessageCount decide which page to fetch and where to cut it. Prescription status tips
 * appear only when AppManager.appType is 1, both at startup and on incoming tip payloads.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.hospital.common.R
import com.hospital.common.activity.record.PatientCaseListActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.Msg
import com.hospital.common.entry.Message
import com.hospital.common.entry.Page
import com.hospital.common.entry.UpdateUnreadData
import com.hospital.common.http.Api
import com.hospital.common.http.CustomException
import com.hospital.common.util.TimeUtils
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.vise.log.ViseLog
import org.json.JSONObject

class ReviewConsultationActivity : IMBaseActivity2() {

    /**
     * Intent extras read lazily; a missing extra yields 0, so a screen launched without start()
     * queries record 0 and peer 0.
     */
    internal val to_id by lazy { intent.getIntExtra("to_id", 0) }
    private val record_id by lazy { intent.getIntExtra("record_id", 0) }
    private val prescription_state by lazy { intent.getIntExtra("prescription_state", 0) }
    private val prescription_id by lazy { intent.getIntExtra("prescription_id", 0) }


    companion object {
        /**
         * Packs every extra this screen and its base class read; session_type is always 1 from
         * here.
         */
        fun start(
            activity: Activity,
            to_id: Int,
            to_accid: String,
            record_id: Int,
            prescription_state: Int,
            prescription_id: Int
        ) {
            Intent(activity, ReviewConsultationActivity::class.java).apply {
                putExtra("to_id", to_id)
                putExtra("to_accid", to_accid)
                putExtra("record_id", record_id)
                putExtra("prescription_state", prescription_state)
                putExtra("prescription_id", prescription_id)
                putExtra("session_type", 1)
                activity.startActivity(this)
            }
        }

    }

    override fun onDestroy() {
        // Posted before super.onDestroy so listeners can refresh the unread badge for this peer
        // and record; the record id is sent as a string and the last argument is fixed at 5.
        RxBus.getDefault().post(Msg(Msg.MSG_UPDATE_H5_UNREAD_COUNT, UpdateUnreadData(to_id, record_id.toString(), 5)))
        super.onDestroy()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Title is filled asynchronously, and a peer with no name entry leaves a null title.
        AppManager.getUserInfoList(listOf(to_accid)){
            findViewById<TextView>(R.id.toolbarTitle).text = it[to_accid]?.name
        }
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }
        // Tip payloads are JSON strings; only type 2 changes the banner, and illness_order_id
        // falls back to 0 through optInt when absent.
        setOnTipComming {
            val jsonObject = JSONObject(it)
            ViseLog.d(jsonObject)
            if(jsonObject.get("type").toString().toInt()==2)
                showTip(jsonObject.get("status").toString().toInt(), jsonObject.optInt("illness_order_id"))

        }
        // Shows the banner for the state passed at launch; later pushes overwrite it through the
        // same method.
        showTip(prescription_state, record_id)

        // Flavour check: only the patient build asks the doctor for a call
        findViewById<TextView>(R.id.audioChat).setOnClickListener {
            // The two literals differ, so as written the else branch runs and the call starts
            // directly with argument 3.
            if ("doctor_jiangxi_" == "patient_jiangxi_") {
                Api.applyAudioVideo(2, to_id, {
                    ToastUtil.showToast(this, "已通知医生")
                })
            } else {
                audioChat(3)
            }
        }

        findViewById<TextView>(R.id.videoChat).setOnClickListener {
            if ("doctor_jiangxi_" == "patient_jiangxi_") {
                Api.applyAudioVideo(3, to_id, {
                    ToastUtil.showToast(this, "已通知医生")
                })
            } else {
                videoChat(3)
            }
        }





        // Both branches show the call buttons; only the non-1 branch hides the subtitle and adds
        // the prescribe action and the case shortcuts.
        if (AppManager.appType == 1) {
            findViewById<TextView>(R.id.audioChat).visibility = View.VISIBLE
            findViewById<TextView>(R.id.videoChat).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.audioChat).visibility = View.VISIBLE
            findViewById<TextView>(R.id.videoChat).visibility = View.VISIBLE
            findViewById<TextView>(R.id.toolbarSubtitle).visibility = View.GONE
            findViewById<TextView>(R.id.medicalCase).visibility = View.VISIBLE
            // Prescribing is delegated through the bus with the record id, and this screen closes
            // so the receiver takes over.
            setActionButtonClickListener {
                RxBus.getDefault().post(Msg(Msg.MSG_PRESCRIBE, record_id))
                finish()
            }
            findViewById<TextView>(R.id.medicalCase).setOnClickListener {
                startActivity(Intent(this, PatientCaseListActivity::class.java).apply {
                    putExtra("patientId", to_id)
                    putExtra("type", 1)
                })
            }
            findViewById<TextView>(R.id.medicalImage).visibility = View.VISIBLE
            findViewById<TextView>(R.id.medicalImage).setOnClickListener {
                startActivity(Intent(this, PatientCaseListActivity::class.java).apply {
                    putExtra("patientId", to_id)
                    // With these literals the comparison is false, so the case list opens with
                    // type 2.
                    putExtra(
                        "type",
                        if ("doctor_jiangxi_" == "doctor_youyi_") 5 else 2
                    )
                })
            }
        }


        // Type 0 loads the newest page of 20 on entry.
        updateMessageList(0)
    }

    /**
     * The parameter shadows the record_id property; on a push it carries illness_order_id instead.
     * The tip view is inflated once into tipContainer, so later calls only rewrite its text.
     * Statuses other than 0, 1 and 2 leave the banner unchanged.
     */
    private fun showTip(status: Int, record_id: Int) {
        if (AppManager.appType != 1) {
            return
        }
        if (findViewById<FrameLayout>(R.id.tipContainer).childCount == 0) {
            findViewById<FrameLayout>(R.id.tipContainer)
                .addView(LayoutInflater.from(this).inflate(R.layout.item_tip_consultation, null))

        }
        when (status) {
            0 -> {
                findViewById<FrameLayout>(R.id.tipContainer).findViewById<TextView>(R.id.consultationTip).text =
                    "请等待医生为您开具处方"
                findViewById<FrameLayout>(R.id.tipContainer).findViewById<TextView>(R.id.lookConsultation).visibility =
                    View.GONE
            }
            1 -> {
                findViewById<FrameLayout>(R.id.tipContainer).findViewById<TextView>(R.id.consultationTip).text =
                    "医师已为您开具处方,请等待审核"
                findViewById<FrameLayout>(R.id.tipContainer).findViewById<TextView>(R.id.lookConsultation).visibility =
                    View.GONE

            }
            2 -> {
                // Status 2 disables input through the base class, showing cannotChatTip, and the
                // view button posts MSG_PRESCRIPTION_DETAIL then finishes.
                canChat = false
                cannotChatTip = "处方已审核"
                findViewById<FrameLayout>(R.id.tipContainer).findViewById<TextView>(R.id.consultationTip).text =
                    "您的处方已通过审核,请查看"
                findViewById<FrameLayout>(R.id.tipContainer).findViewById<TextView>(R.id.lookConsultation).visibility =
                    View.VISIBLE
                findViewById<FrameLayout>(R.id.tipContainer).findViewById<TextView>(R.id.lookConsultation).setOnClickListener {
                    RxBus.getDefault().post(Msg(Msg.MSG_PRESCRIPTION_DETAIL, record_id))
                    finish()
                }

            }
        }


    }

    /**
     * Text maps to 1, image to 2 and any other type to 0 for the server. A failure that is not a
     * CustomException is dropped silently and nothing is sent over NIM.
     */
    override fun sendMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?) {
        val chatType = when (msgTypeEnum) {
            MsgTypeEnum.text -> 1
            MsgTypeEnum.image -> 2
            else -> 0
        }
        Api.sendReviewMessage(
            to_id,
            chatType,
            content,
            record_id,
            {
                sendNIMMessage(msgTypeEnum, content, ext)

            },
            {
                if (it is CustomException) {
                    ToastUtil.showToast(this, it.msg)
                }

            }
        )
    }

    /**
     * Holds whichever of the two type-1 responses arrives first until its partner arrives.
     */
    private var lastPage: Page<Message>? = null
    /**
     * Type 0 fetches page 1 of 20; type 2 fetches page 1 of 10; type 1 fetches two adjacent pages
     * of 25. Example: with 30 messages shown, page is (30+20)/25 = 2, so pages 2 and 3 are
     * requested. Any other type requests page 1 of 999999, and the callback has no branch for it,
     * so the result is ignored.
     */
    override fun updateMessageList(type: Int) {
        val size = when (type) {
            0 -> 20
            1 -> 25
            2 -> 10
            else -> 999999
        }
        val page = when (type) {
            0 -> 1
            1 -> (currentMessageCount() + 20) / 25
            2 -> 1
            else -> 1
        }
        // A new pair starts afresh, so a page parked by a pair whose other request failed is not
        // merged into it.
        if (type == 1) lastPage = null
        val callback: (Page<Message>) -> Unit = {
            when (type) {
                0 -> {
                    updateBaseMessageList(type, it.data.map {
                        mapToChatMessage(it)
                    })
                }
                1 -> {
                    // Responses are ordered by current_page, so the merge does not depend on which
                    // request returns first.
                    if (lastPage == null) {
                        lastPage = it
                    } else {
                        val list = mutableListOf<Message>()
                        if (lastPage!!.current_page < it.current_page) {
                            list.addAll(lastPage!!.data)
                            list.addAll(it.data)
                        } else {
                            list.addAll(it.data)
                            list.addAll(lastPage!!.data)
                        }
                        var find = false
                        val firstMsgId = firstMsgId()
                        val chatMessageList = mutableListOf<ChatMessage>()
                        // Skips everything up to and including firstMsgId and keeps at most the
                        // next 20; if that id is absent, an empty list is handed on.
                        list.forEach {
                            if (it.id == firstMsgId) find = true
                            if (find && it.id != firstMsgId && chatMessageList.size < 20)
                                chatMessageList.add(mapToChatMessage(it))
                        }
                        updateBaseMessageList(type, chatMessageList)
                        // Cleared so the next pair starts empty.
                        lastPage = null
                    }
                }
                2 -> {
                    val chatMessageList = mutableListOf<ChatMessage>()
                    var find = false
                    val lastMsgId = lastMsgId()
                    // Keeps the messages that come before lastMsgId in page order and stops at it;
                    // if it is absent, the whole page of 10 is kept.
                    it.data.forEach {
                        if (it.id == lastMsgId) find = true
                        if (!find && it.id != lastMsgId && chatMessageList.size < 20)
                            chatMessageList.add(mapToChatMessage(it))
                    }
                    updateBaseMessageList(type, chatMessageList)
                }
            }
        }

        // For type 1 both requests share this callback, which is why the pairing through lastPage
        // is needed.
        Api.getReviewMessageList(record_id, page, size, callback)
        if (type == 1) {
            Api.getReviewMessageList(record_id, page + 1, size, callback)
        }


    }


    /**
     * Any server type other than 1 becomes an image. The message counts as outgoing when class_2
     * differs from this app's type, and a missing sender gives an empty avatar string.
     */
    private fun mapToChatMessage(msg: Message): ChatMessage {

        return ChatMessage(
            msg.id,
            if (msg.type == 1) MsgTypeEnum.text else MsgTypeEnum.image,
            if (AppManager.appType != msg.class_2) MsgDirectionEnum.Out else MsgDirectionEnum.In,
            msg.belongs_to_send?.head_pic ?: "",
            TimeUtils.string2Milliseconds(msg.created_at),
            msg.content,
            null
        )

    }

    /**
     * Supplies the base class with this screen's layout, which must contain every view id looked
     * up above.
     */
    override fun getLayoutResource(): Int {
        return R.layout.activity_review_consultation
    }


}
