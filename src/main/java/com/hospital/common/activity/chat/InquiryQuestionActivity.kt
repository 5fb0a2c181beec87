/*
 * Shows a chat screen for one of two conversation kinds chosen by the chat_type extra: 1 is a
 * consultation keyed by record_id, and 4 is a question keyed by question_id. onCreate reads the
 * extras and wires the toolbar and tip handler. For each kind it then loads the first message page
 * through updateMessageList and sets up that kind's buttons, plus a question header filled from
 * the server. Outgoing messages go to the server in sendMessage, and only after success to
 * sendNIMMessage. updateMessageList maps each server Message to a ChatMessage for
 * updateBaseMessageList, and its type 1 pair of requests meets in the shared lastPage field.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.hospital.common.R
import com.hospital.common.activity.record.PatientCaseListActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.Msg
import com.hospital.common.customview.VH
import com.hospital.common.entry.Message
import com.hospital.common.entry.Page
import com.hospital.common.entry.UpdateUnreadData
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.dialog.EvaluateDialog
import com.hospital.common.http.Api
import com.hospital.common.http.CustomException
import com.hospital.common.util.TimeUtils
import com.hospital.common.util.ToastUtil
import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.wanglu.photoviewerlibrary.PhotoViewer
import org.json.JSONObject

class InquiryQuestionActivity : IMBaseActivity2() {
    companion object {
        /**
         * Builds the launch intent with every extra onCreate reads; session_type is always 1, and
         * record_id is always put, so the chat_type 1 branch can read it as a non-null String.
         */
        fun start(activity: Activity, chat_type: Int, to_id: Int, to_accid: String, record_id: String, question_id: String, is_record: Boolean) {
            val intent = Intent(activity, InquiryQuestionActivity::class.java)
            intent.putExtra("chat_type", chat_type)
            intent.putExtra("to_id", to_id)
            intent.putExtra("to_accid", to_accid)
            intent.putExtra("record_id", record_id)
            intent.putExtra("question_id", question_id)
            intent.putExtra("session_type", 1)
            intent.putExtra("is_record", is_record)
            activity.startActivity(intent)
        }
    }

    /**
     * Null until a type 1 tip or a question detail with has_one_apply supplies it; it is passed
     * as-is to finishQuestion, so it may still be null there.
     */
    internal var applyId: Int? = null
    /**
     * Holds the first of the two page responses that a type 1 update requests, until the second
     * one arrives and the two are merged.
     */
    private var lastPage: Page<Message>? = null
    private val chat_type by lazy { intent.getIntExtra("chat_type", 0) }
    private val to_id by lazy { intent.getIntExtra("to_id", 0) }
    private val is_record by lazy { intent.getBooleanExtra("is_record", false) }
    /**
     * Filled in onCreate only for chat_type 1, from the extra or from the doctor lookup; onDestroy
     * reports it only for that kind.
     */
    private var record_id: String = ""
    internal var question_id: String = ""

    override fun getLayoutResource(): Int {
        return R.layout.activity_im
    }

    override fun onDestroy() {
        // Posted before super.onDestroy so listeners learn which record or question was left; the
        // id sent matches the chat kind, record_id for 1 and question_id otherwise.
        RxBus.getDefault().post(Msg(Msg.MSG_UPDATE_H5_UNREAD_COUNT, UpdateUnreadData(to_id, if (chat_type == 1) record_id else question_id, chat_type)))
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener { finish() }

        // The tip payload must be valid JSON; only type 1 is handled, and getInt throws if applyId
        // is missing. applyId is stored for every app type, but the tip view is added only for
        // appType 1.
        setOnTipComming {
            val jsonObject = JSONObject(it)
            when (jsonObject.optInt("type")) {
                1 -> {
                    applyId = jsonObject.getInt("applyId")
                    if (AppManager.appType == 1) {
                        // Adding the tip only while the container is empty keeps repeated tips
                        // from stacking more than one tip view.
                        if (findViewById<FrameLayout>(R.id.tipContainer).childCount == 0) {
                            findViewById<FrameLayout>(R.id.tipContainer).addView(
                                LayoutInflater.from(this@InquiryQuestionActivity).inflate(
                                    R.layout.item_tip_question,
                                    null
                                )
                            )
                        }
                    }
                }
            }
        }

        val chatActionLayout = findViewById<LinearLayout>(R.id.chatActionLayout)
        // Record mode hides the input actions, making the screen read-only.
        chatActionLayout.visibility = if (is_record) View.GONE else View.VISIBLE

        when (chat_type) {
            1 -> {
                findViewById<TextView>(R.id.toolbarTitle).text = "图文咨询"
                record_id = intent.getStringExtra("record_id")

                if (record_id.isEmpty()) {
                    if (AppManager.appType == 1) {
                        // With no record_id, appType 1 looks it up from the doctor's records of
                        // type 1. The last match wins record_id, and its messages are loaded once.
                        // If nothing matches, no messages are loaded.
                        Api.getDoctorDetail(to_id.toString(), {
                            it.has_many_record.forEach {
                                if (it.type == 1) {
                                    record_id = it.id.toString()
                                }
                            }
                            if (record_id.isNotEmpty()) updateMessageList(0)
                        })
                    } else {
                        // Other app types get only a toast and no messages load.
                        ToastUtil.showToast(this, "record_id不能为空")
                    }
                } else {
                    updateMessageList(0)
                }


                // For appType 2 two shortcuts open PatientCaseListActivity for the same patient,
                // and they differ only in the type extra.
                if (AppManager.appType == 2) {

                    findViewById<TextView>(R.id.medicalCase).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.medicalCase).setOnClickListener {
                        val intent = Intent(this, PatientCaseListActivity::class.java)
                        intent.putExtra("patientId", to_id)
                        intent.putExtra("type", 1)
                        startActivity(intent)
                    }
                    findViewById<TextView>(R.id.medicalImage).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.medicalImage).setOnClickListener {
                        val intent = Intent(this, PatientCaseListActivity::class.java)
                        intent.putExtra("patientId", to_id)
                        intent.putExtra("type", if ("doctor_jiangxi_" == "doctor_youyi_") 5 else 2)
                        startActivity(intent)
                    }
                }
            }
            4 -> {
                // question_id must parse as an Int; each toInt() call below throws
                // NumberFormatException otherwise.
                question_id = intent.getStringExtra("question_id")

                updateMessageList(0)

                findViewById<TextView>(R.id.toolbarTitle).text = ""
                findViewById<TextView>(R.id.showQuestionDetail).setOnClickListener {
                    // Toggles by the detail panel's current visibility, so each tap flips between
                    // the two states.
                    showQuestionDetail(findViewById<LinearLayout>(R.id.questionDetail).visibility != View.VISIBLE)
                }
                findViewById<TextView>(R.id.toolbarSubtitle).setOnClickListener {
                    // The listener acts only on type 1; data is cast to Int, so the dialog must
                    // deliver an Int for that type. Success closes the screen, and only
                    // CustomException failures show a message.
                    EvaluateDialog().withListener { type: Int, data: Any? ->
                        if (type == 1) {
                            Api.finishQuestion(question_id.toInt(), data as Int, applyId, {
                                finish()
                            }, {
                                if (it is CustomException) {
                                    ToastUtil.showToast(this, it.msg)
                                }
                            })
                        }
                    }.show(supportFragmentManager, "EvaluateDialog")
                }
                // The ConfirmDialog type argument 0 here and 1 for finishQuestion selects the
                // dialog variant; a confirmed cancel closes the screen on success.
                findViewById<TextView>(R.id.cancelQuestion).setOnClickListener {
                    ConfirmDialog().apply {
                        val bundle = Bundle()
                        bundle.putInt("type", 0)
                        arguments = bundle
                    }.withListener { type: Int, data: Any? ->
                        if (type == 1) {
                            Api.cancelQuestion(question_id.toInt(), {
                                finish()
                            }, {
                                if (it is CustomException) {
                                    ToastUtil.showToast(this, it.msg)
                                }
                            })
                        }
                    }.show(supportFragmentManager, "ConfirmDialog")
                }
                findViewById<TextView>(R.id.finishQuestion).setOnClickListener {
                    ConfirmDialog().apply {
                        val bundle = Bundle()
                        bundle.putInt("type", 1)
                        arguments = bundle
                    }.withListener { type: Int, data: Any? ->
                        if (type == 1) {
                            // The success callback is empty, so the screen stays open after an
                            // apply-to-finish request.
                            Api.applyFinishQuestion(question_id.toInt(), {

                            }, {
                                if (it is CustomException) {
                                    ToastUtil.showToast(this, it.msg)
                                }
                            })
                        }
                    }.show(supportFragmentManager, "ConfirmDialog")
                }


                // The whole question header stays hidden until this detail arrives, and
                // questionLayout is made visible at the end.
                Api.getQuestionDetail(question_id.toInt(), {
                    findViewById<TextView>(R.id.questionContent).text = it.issue
                    findViewById<TextView>(R.id.questionContentDetail1).text = it.issue
                    findViewById<TextView>(R.id.questionContentDetail2).text = it.issue_detail
                    findViewById<TextView>(R.id.questionOffice).text = it.belongs_to_department.name
                    findViewById<TextView>(R.id.questionTime).text = it.created_at


                    if (AppManager.appType == 1) {
                        findViewById<TextView>(R.id.toolbarTitle).text = "问答记录"
                        // For appType 1, status 3 or 4 hides the evaluate subtitle, and any other
                        // status shows it.
                        if (it.status == 3 || it.status == 4) {
                            findViewById<TextView>(R.id.toolbarSubtitle).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.toolbarSubtitle).visibility = View.VISIBLE

                            // Only an empty tip container takes applyId from the detail, so a tip
                            // already added by the tip handler keeps the applyId it set.
                            if (it.has_one_apply != null && findViewById<FrameLayout>(R.id.tipContainer).childCount == 0) {
                                applyId = it.has_one_apply.id
                                findViewById<FrameLayout>(R.id.tipContainer).addView(
                                    LayoutInflater.from(this@InquiryQuestionActivity).inflate(
                                        R.layout.item_tip_question,
                                        null
                                    )
                                )
                            }
                        }
                    } else {
                        findViewById<TextView>(R.id.toolbarSubtitle).visibility = View.GONE
                        // For other app types, status 3 or 4 only sets the title; any other status
                        // hides the title and shows the cancel and finish buttons.
                        if (it.status == 3 || it.status == 4) {
                            findViewById<TextView>(R.id.toolbarTitle).text = "问答记录"
                        } else {
                            findViewById<TextView>(R.id.toolbarTitle).visibility = View.GONE
                            findViewById<TextView>(R.id.cancelQuestion).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.finishQuestion).visibility = View.VISIBLE
                        }
                    }

                    findViewById<RecyclerView>(R.id.questionImageRecyclerView).layoutManager =
                        LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                    findViewById<RecyclerView>(R.id.questionImageRecyclerView).adapter =
                        ImageListAdapter(it.image_url)

                    // With no embedded user, only appType 1 fetches the patient separately; other
                    // app types leave the name and icon as the layout shows them.
                    if (it.belongs_to_user != null) {
                        findViewById<TextView>(R.id.patientName).text =
                            it.belongs_to_user?.name
                        Glide.with(this)
                            .load(it.belongs_to_user?.head_pic)
                            .placeholder(R.drawable.ic_head_image_p_44)
                            .into(findViewById<RoundedImageView>(R.id.patientIcon))
                    } else {
                        if (AppManager.appType == 1) {
                            Api.getPatientDetail({
                                findViewById<TextView>(R.id.patientName).text = it.name
                                Glide.with(this)
                                    .load(it.head_pic)
                                    .placeholder(R.drawable.ic_head_image_p_44)
                                    .into(findViewById<RoundedImageView>(R.id.patientIcon))
                            })
                        }
                    }


                    findViewById<View>(R.id.questionLayout).visibility = View.VISIBLE
                })

            }
        }
    }

    //发送消息
    override fun sendMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?) {
        // Server type codes are 1 for text, 2 for image and 0 for anything else. The NIM message
        // is sent only after the server accepts the message, so a failed call sends nothing to
        // NIM.
        if (chat_type == 1) {
            Api.sendMessage(to_id, when (msgTypeEnum) {
                MsgTypeEnum.text -> {
                    1
                }
                MsgTypeEnum.image -> {
                    2
                }
                else -> {
                    0
                }
            }, content, {
                sendNIMMessage(msgTypeEnum, content, ext)
            }, {
                if (it is CustomException) {
                    ToastUtil.showToast(this, it.msg)
                }
            })
        } else {
            // Every chat_type other than 1 takes this branch, which also passes question_id, so
            // question_id must parse as an Int.
            Api.sendQuestionMessage(to_id, when (msgTypeEnum) {
                MsgTypeEnum.text -> {
                    1
                }
                MsgTypeEnum.image -> {
                    2
                }
                else -> {
                    0
                }
            }, content, question_id.toInt(), {
                sendNIMMessage(msgTypeEnum, content, ext)
            }, {
                if (it is CustomException) {
                    ToastUtil.showToast(this, it.msg)
                }
            })
        }


    }

    /**
     * Type 0 loads the first 20 messages, type 1 loads older messages from two adjacent pages, and
     * type 2 fetches page 1 with size 10 to find newer ones. Any other type requests page 1 with
     * size 999999, but its callback does nothing.
     */
    override fun updateMessageList(type: Int) {

        var page = 1
        var pageSize = 999999
        when (type) {
            0 -> {
                page = 1
                pageSize = 20
            }
            1 -> {
                // Example: 30 shown messages gives (30 + 20) / 25 = 2, so pages 2 and 3 of size 25
                // are requested. Fewer than 5 messages gives page 0.
                page = (currentMessageCount() + 20) / 25
                pageSize = 25
                // A new pair starts afresh, so a page parked by a pair whose other request failed
                // is not merged into it.
                lastPage = null
            }
            2 -> {
                pageSize = 10
            }
        }

        val callback: (Page<Message>) -> Unit = {
            when (type) {
                0 -> {

                    updateBaseMessageList(type, it.data.map {
                        mapToChatMessage(it)
                    })


                }
                1 -> {
                    // The responses may arrive in either order, so the first is parked. The second
                    // is merged with it so that the lower current_page's data comes first.
                    if (lastPage == null) {
                        lastPage = it
                    } else {
                        val msgs = mutableListOf<Message>()

                        if (lastPage?.current_page!! < it.current_page) {
                            msgs.addAll(lastPage?.data!!)
                            msgs.addAll(it.data)
                        } else {
                            msgs.addAll(it.data)
                            msgs.addAll(lastPage?.data!!)
                        }

                        // Skips the merged list up to firstMsgId, then takes at most 20 messages
                        // after it. If firstMsgId is on neither page, an empty list is passed.
                        var hasFirstId = false
                        val firstId = firstMsgId()

                        val olderMessages = mutableListOf<ChatMessage>()
                        msgs.forEach {

                            if (it.id == firstId) {
                                hasFirstId = true
                            }
                            if (hasFirstId && it.id != firstId) {
                                if (olderMessages.size < 20) {
                                    olderMessages.add(mapToChatMessage(it))
                                }
                            }
                        }

                        updateBaseMessageList(type, olderMessages)

                        lastPage = null
                    }
                }
                2 -> {
                    // Takes messages that come before lastMsgId on page 1, at most 10 given the
                    // page size. If lastMsgId is absent, the whole page is taken.
                    var hasLastId = false
                    val lastId = lastMsgId()

                    val msgs = mutableListOf<ChatMessage>()
                    it.data.forEach {

                        if (it.id == lastId) {
                            hasLastId = true
                        }
                        if (!hasLastId && it.id != lastId) {
                            if (msgs.size < 20) {
                                msgs.add(mapToChatMessage(it))
                            }
                        }
                    }

                    updateBaseMessageList(type, msgs)

                }
            }
        }

        // Both requests of a type 1 pair are issued at once and share one callback, which is why
        // that callback relies on lastPage.
        if (chat_type == 1) {
            Api.getMessageList(record_id, page, pageSize, callback)
            if (type == 1) {
                Api.getMessageList(record_id, page + 1, pageSize, callback)
            }
        } else {
            Api.getAnswerList(question_id.toInt(), page, pageSize, callback)
            if (type == 1) {
                Api.getAnswerList(question_id.toInt(), page + 1, pageSize, callback)
            }
        }
    }


    /**
     * 接口返回->聊天中的消息
     */
    private fun mapToChatMessage(it: Message): ChatMessage {
        // Type 1 maps to text and every other type to image. The message is outgoing when class_2
        // differs from AppManager.appType, a missing sender gives an empty avatar URL, and the
        // last field is always null.
        return ChatMessage(
            it.id,
            if (it.type == 1) MsgTypeEnum.text else MsgTypeEnum.image,
            if (AppManager.appType != it.class_2) MsgDirectionEnum.Out else MsgDirectionEnum.In,
            it.belongs_to_send?.head_pic
                ?: "",
            TimeUtils.string2Milliseconds(it.created_at),
            it.content,
            null
        )
    }


    /**
     * Shows the question's image URLs in a horizontal list; tapping one opens the full set in
     * PhotoViewer at that position.
     */
    inner class ImageListAdapter(val imageList: List<String>) :
        RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(this@InquiryQuestionActivity).inflate(
                    R.layout.item_image,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return imageList.size;
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            Glide.with(this@InquiryQuestionActivity)
                .load(imageList[position])
                .placeholder(R.drawable.ic_image_p_52)
                .into(holder.v.findViewById<RoundedImageView>(R.id.itemImage))
            holder.v.findViewById<RoundedImageView>(R.id.itemImage).setOnClickListener {

                // PhotoViewer gets a fresh ArrayList holding all the URLs and uses the
                // RecyclerView as its image container.
                PhotoViewer.setData(arrayListOf<String>().apply {
                    addAll(imageList)
                })
                    .setCurrentPage(position)
                    .setImgContainer(findViewById<RecyclerView>(R.id.questionImageRecyclerView))
                    .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                        override fun show(iv: ImageView, url: String) {
                            Glide.with(iv.context)
                                .load(url)
                                .fitCenter()
                                .into(iv)
                        }

                    }).start(this@InquiryQuestionActivity)

            }
        }
    }

    /**
     * Switches between the one-line question text and the full detail panel, and sets the toggle
     * label to match.
     */
    private fun showQuestionDetail(isShow: Boolean) {
        if (isShow) {
            findViewById<LinearLayout>(R.id.questionDetail).visibility = View.VISIBLE
            findViewById<TextView>(R.id.questionContent).visibility = View.GONE
            findViewById<TextView>(R.id.showQuestionDetail).text = "隐藏详情"
        } else {
            findViewById<LinearLayout>(R.id.questionDetail).visibility = View.GONE
            findViewById<TextView>(R.id.questionContent).visibility = View.VISIBLE
            findViewById<TextView>(R.id.showQuestionDetail).text = "查看详情"
        }
    }

}
