/*
 * Drives each chat screen end to end under Robolectric and checks what its message list renders
 * and what it posts on RxBus. Every screen is launched through its static start(...) from a
 * throwaway host activity. setUp does four things: it resets ImCloud, points the http layer at the
 * server Backend.start() runs, records every RxBus Msg into posted, and makes io work run inline,
 * so idling the main looper is enough to see results. rows() turns every adapter position into a
 * "kind:text" string, until polls a condition while draining the looper, and closed tears a screen
 * down and checks the Msg it posted. Tests that switch sides call login again, which rewrites the
 * global AppManager, LoginManager and IM state that screens opened afterwards read.
 */
package com.hospital.common.activity.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.hospital.backend.Backend
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.common.VoiceManager
import com.hospital.common.customview.VH
import com.hospital.common.entry.UpdateUnreadData
import com.hospital.common.http.Api
import com.hospital.common.util.SPUtils
import com.netease.nimlib.sdk.ImCloud
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.P2P
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.Team
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** What each row of a chat list shows: "kind:text", kind from its layout (text, image, radio, doctor_intro). */
fun RecyclerView.rows(): List<String> {
    // The adapter must already be set; rows() fails at once otherwise.
    val a = adapter!!
    return (0 until a.itemCount).map { i ->
        val v = (a.createViewHolder(this, a.getItemViewType(i)).also { a.bindViewHolder(it, i) } as VH).v
        // The first of these ids found in the row's layout gives the text. Image rows hold none of
        // them, so they come out as "image:".
        val text = listOf(R.id.textLeft, R.id.textRight, R.id.radioLeft, R.id.radioRight, R.id.doctorName).firstNotNullOfOrNull { v.findViewById<TextView>(it)?.text }
        // The view type doubles as a layout resource id. For example, item_msg_text_right loses
        // its prefix to give text_right, then everything from the last '_' to give "text";
        // item_msg_doctor_intro_left gives "doctor_intro".
        resources.getResourceEntryName(a.getItemViewType(i)).removePrefix("item_msg_").substringBeforeLast('_') + ":" + (text ?: "")
    }
}

/** Each job from its screen's start(...), against the IM and backend replacements. */
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cloud get() = ImCloud.get()
    /**
     * JUnit makes a new instance per test, so this list only ever holds the Msgs posted during the
     * current test, in order.
     */
    private val posted = mutableListOf<Msg>()

    @Before
    fun setUp() {
        ImCloud.reset()
        // The version type and interface url are stored before AppManager.initApp runs.
        SPUtils.putBase(app, "VersionType", 99)
        SPUtils.putBase(app, "interfaceUrl", Backend.start())
        AppManager.initApp(app)
        AppManager.isToAgent = false
        // The http layer's requests run at once, in order; their results still come through the main looper.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // The subscriber is tagged with this instance so that tearDown can remove exactly this
        // subscription.
        RxBus.getDefault().subscribe(this, object : RxBus.Callback<Msg>() {
            override fun onEvent(t: Msg) {
                posted += t
            }
        })
    }

    @After
    fun tearDown() {
        RxBus.getDefault().unregister(this)
        // Undoes the io scheduler change made in setUp and any later one made by
        // olderAfterARefusedPage.
        RxJavaPlugins.reset()
    }

    /**
     * The app type, api token and IM account change together; screens opened after this call act
     * as that user.
     */
    private fun login(appType: Int, token: String, accid: String) {
        AppManager.appType = appType
        LoginManager.api_token = token
        cloud.login(accid, "im")
    }

    /**
     * Polls for up to 10 s, sleeping 5 ms and draining the main looper on each pass. The condition
     * is checked once more at the end, so a timeout fails the test with no message.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    /**
     * The host's start call is recorded by Robolectric rather than run; the recorded intent then
     * builds the real screen and takes it through create, start and resume.
     */
    private inline fun <reified A : Activity> open(start: (Activity) -> Unit): ActivityController<A> {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(host)
        return Robolectric.buildActivity(A::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    private fun Activity.rows() = findViewById<RecyclerView>(R.id.messageRecyclerView).rows()

    /**
     * Sends the way the keyboard's send key does, by firing IME_ACTION_SEND on the input, then
     * drains the looper.
     */
    private fun Activity.send(text: String) {
        findViewById<EditText>(R.id.inputText).setText(text)
        findViewById<EditText>(R.id.inputText).onEditorAction(EditorInfo.IME_ACTION_SEND)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits until the fragment with that tag is added; its view is assumed to exist by then.
     */
    private fun AppCompatActivity.dialog(tag: String): View {
        until { supportFragmentManager.findFragmentByTag(tag) != null }
        return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).view!!
    }

    /**
     * Takes the screen through pause, stop and destroy. posted is the failure message, so the Msgs
     * that did arrive are shown.
     */
    private fun closed(c: ActivityController<*>, msg: Msg) {
        c.pause().stop().destroy()
        assertTrue(posted.toString(), msg in posted)
    }

    @Test
    fun transferShowsHistoryThenTheSentMessageAndTellsThePeerByTip() {
        login(2, "doc-1-token", "doctor_1")
        // History is put on the backend before the screen opens, so it must show up as the last
        // row.
        Api.sendTransferMessage(2, 1, "earlier", {})
        val c = open<TransferConsultationActivity> { TransferConsultationActivity.start(it, 2, "patient_2", 4) }
        val screen = c.get()
        until { screen.rows().lastOrNull() == "text:earlier" }
        screen.send("referral letter attached")
        until { screen.rows().takeLast(2) == listOf("text:earlier", "text:referral letter attached") }
        // The newest IM message between patient_2 and doctor_1 is a tip, not the sent text.
        assertEquals(MsgTypeEnum.tip, cloud.history("patient_2", "doctor_1", P2P, 0, 1).single().msgType)
        closed(c, Msg(12, UpdateUnreadData(2, "4", 5)))
    }

    @Test
    fun theDoctorsImChatWithThePatientLeavesOutTheTransferTip() {
        login(2, "doc-1-token", "doctor_1")
        open<TransferConsultationActivity> { TransferConsultationActivity.start(it, 2, "patient_2", 4) }.get().send("see you at 3")
        cloud.send("patient_2", MessageBuilder.createTextMessage("doctor_1", P2P, "ok"))
        val chat = open<ContactChatActivity> { ContactChatActivity.start(it, "patient_2", 1, arrayOf()) }.get()
        // Comparing the whole list shows that neither the text sent from the transfer screen nor
        // its tip appears in the IM chat, only the peer's "ok".
        until { chat.rows() == listOf("text:ok") }
    }

    @Test
    fun reviewSendsAndPrescribesForTheDoctorAndStopsThePatientOnceReviewed() {
        login(2, "doc-1-token", "doctor_1")
        // The nickname stored here is what the toolbar title is asserted to show.
        cloud.putUser("patient_1", "Zhang Wei", "", "")
        val doctor = open<ReviewConsultationActivity> { ReviewConsultationActivity.start(it, 1, "patient_1", 3, 0, 0) }.get()
        assertEquals("Zhang Wei", doctor.text(R.id.toolbarTitle))
        doctor.send("take after meals")
        until { doctor.rows().lastOrNull() == "text:take after meals" }
        doctor.findViewById<View>(R.id.actionButton).performClick()
        // The doctor's action button both posts Msg(8, 3) and finishes the screen.
        assertTrue(Msg(8, 3) in posted && doctor.isFinishing)

        login(1, "pat-1-token", "patient_1")
        val c = open<ReviewConsultationActivity> { ReviewConsultationActivity.start(it, 1, "doctor_1", 3, 0, 0) }
        val patient = c.get()
        assertEquals("请等待医生为您开具处方", patient.text(R.id.consultationTip))
        // This custom message carries the same order id, 3, that the patient's screen was started
        // with. The assertions after it show that it changes the tip line and blocks further
        // sending.
        val tip = MessageBuilder.createCustomMessage("patient_1", P2P, MsgAttachment { """{"type":2,"status":2,"illness_order_id":3}""" })
        cloud.send("doctor_1", tip)
        assertEquals("您的处方已通过审核,请查看", patient.text(R.id.consultationTip))
        patient.send("thanks")
        // Once that tip has arrived, sending is refused with a toast instead of a new row.
        assertEquals("处方已审核,无法发送消息", ShadowToast.getTextOfLatestToast())
        patient.findViewById<View>(R.id.lookConsultation).performClick()
        assertTrue(Msg(9, 3) in posted && patient.isFinishing)
        closed(c, Msg(12, UpdateUnreadData(1, "3", 5)))
    }

    @Test
    fun inquirySendsTextThenAnImageAndRefusesEmptyText() {
        login(2, "doc-1-token", "doctor_1")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val c = open<InquiryQuestionActivity> { InquiryQuestionActivity.start(it, 1, 1, "patient_1", "1", "", false) }
        val screen = c.get()
        assertEquals("图文咨询", screen.text(R.id.toolbarTitle))
        screen.send("")
        // Sending empty text gives a toast and adds no row.
        assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast())
        screen.send("how is the rash?")
        until { screen.rows().lastOrNull() == "text:how is the rash?" }

        screen.findViewById<View>(R.id.showTools).performClick()
        val tools = screen.findViewById<RecyclerView>(R.id.bottomRecyclerView)
        assertEquals(View.VISIBLE, tools.visibility)
        // Position 0 of the tools list is bound by hand and asserted to be the album entry.
        val album = tools.adapter!!.createViewHolder(tools, 0).also { tools.adapter!!.bindViewHolder(it, 0) }.itemView
        assertEquals("相册", album.findViewById<TextView>(R.id.selectionName).text)
        album.performClick()
        val photo = File(app.cacheDir, "rash.png")
        // A real 4x4 PNG is written, so the picked file is a valid image.
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers a successful result, carrying the file's uri, to the activity the album click
        // started for a result.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Image rows carry none of the text ids, hence "image:".
        until { screen.rows().takeLast(2) == listOf("text:how is the rash?", "image:") }
        closed(c, Msg(12, UpdateUnreadData(1, "1", 1)))
    }

    @Test
    fun questionDoctorAppliesToFinishAndThePatientEvaluates() {
        login(2, "doc-1-token", "doctor_1")
        val doctor = open<InquiryQuestionActivity> { InquiryQuestionActivity.start(it, 4, 2, "patient_2", "", "2", false) }.get()
        // The question panel only becomes visible once its content has come back for question "2".
        until { doctor.findViewById<View>(R.id.questionLayout).visibility == View.VISIBLE }
        assertEquals("Headache in the morning", doctor.text(R.id.questionContent))
        doctor.findViewById<View>(R.id.finishQuestion).performClick()
        doctor.dialog("ConfirmDialog").findViewById<View>(R.id.ok).performClick()

        login(1, "pat-2-token", "patient_2")
        val c = open<InquiryQuestionActivity> { InquiryQuestionActivity.start(it, 4, 1, "doctor_1", "", "2", false) }
        val patient = c.get()
        // On the patient's side, a single view is placed in tipContainer for this finished
        // question.
        until { patient.findViewById<FrameLayout>(R.id.tipContainer).childCount == 1 }
        assertEquals("问答记录", patient.text(R.id.toolbarTitle))
        patient.findViewById<View>(R.id.toolbarSubtitle).performClick()
        val evaluate = patient.dialog("EvaluateDialog")
        (evaluate.findViewById<ViewGroup>(R.id.touchRatingView).getChildAt(3)).performClick()
        evaluate.findViewById<View>(R.id.ok).performClick()
        until { patient.isFinishing }
        closed(c, Msg(12, UpdateUnreadData(1, "2", 4)))
    }

    @Test
    fun contactChatShowsThePeerAndFollowsTheTeam() {
        login(2, "doc-1-token", "doctor_1")
        cloud.putUser("doctor_2", "Wang Fang", "", "")
        val p2p = open<ContactChatActivity> { ContactChatActivity.start(it, "doctor_2", 1, arrayOf("doctor_2")) }.get()
        assertEquals("Wang Fang", p2p.text(R.id.toolbarTitle))
        cloud.send("doctor_2", MessageBuilder.createTextMessage("doctor_1", P2P, "free at noon?"))
        p2p.send("yes")
        // Rows come out in arrival order: the incoming message first, then the one sent here.
        assertEquals(listOf("text:free at noon?", "text:yes"), p2p.rows())

        // doctor_2 creates the team with doctor_1 as a member, so the screen watches a team it did
        // not create.
        val tid = cloud.createTeam("doctor_2", mapOf(TeamFieldEnum.Name to "Ward 5"), listOf("doctor_1")).result.team.id
        val team = open<ContactChatActivity> { ContactChatActivity.start(it, tid, 2, arrayOf("doctor_1", "doctor_2")) }.get()
        assertEquals("Ward 5", team.text(R.id.toolbarTitle))
        cloud.updateTeam("doctor_2", tid, TeamFieldEnum.Name, "Ward 6")
        // The rename is asserted straight after, with no looper idling.
        assertEquals("Ward 6", team.text(R.id.toolbarTitle))
        cloud.dismissTeam("doctor_2", tid)
        // Dismissing the team finishes the screen.
        assertTrue(team.isFinishing)
    }

    @Test
    fun agentChatGoesToTheAgentWhileOnlineElseToTheRobot() {
        login(1, "pat-1-token", "patient_1")
        // This start call's last argument is 1, and with it the audio button is shown.
        val c = open<SimpleChatActivity> { SimpleChatActivity.start(it, 1, "service_1", "Service Desk", 1) }
        val screen = c.get()
        assertEquals("Service Desk", screen.text(R.id.toolbarTitle))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.audioBtn).visibility)
        // Sends the custom presence message from service_1 with the given isOnLine value.
        fun presence(online: Boolean) = cloud.send("service_1",
            MessageBuilder.createCustomMessage("patient_1", P2P, MsgAttachment { """{"type":2000,"isOnLine":$online}""" }))
        screen.send("my order is late")
        until { screen.rows().lastOrNull() == "text:my order is late" }
        presence(false)
        screen.send("hello robot")
        presence(true)
        screen.send("back to the agent")
        until { screen.rows().lastOrNull() == "text:back to the agent" }
        // Only "hello robot", sent while isOnLine was false, got an automatic reply; the texts
        // sent while it was true did not.
        assertEquals(listOf("text:my order is late", "text:hello robot", "text:Sorry, I cannot answer that. An agent will reply when back online.",
            "text:back to the agent"), screen.rows())

        val list = screen.findViewById<RecyclerView>(R.id.messageRecyclerView)
        // Binds position 0 with the right-hand text layout; clicking its text makes
        // VoiceManager.ss report speaking.
        val row = list.adapter!!.createViewHolder(list, R.layout.item_msg_text_right).also { list.adapter!!.bindViewHolder(it, 0) }
        row.itemView.findViewById<View>(R.id.textRight).performClick()
        assertTrue(VoiceManager.ss.isSpeaking)

        val intro = MessageBuilder.createTipMessage("patient_1", P2P)
        // The tip's content is JSON with a nested data object; trimMargin strips the '|' margin so
        // it stays one valid JSON string.
        intro.content = """{"type":1002,"data":{"id":1,"name":"Li Ming","job_title":"Chief","good_at":"diabetes",
            |"belongs_to_hospital":{"name":"City"},"belongs_to_department":{"name":"Internal"}}}""".trimMargin()
        cloud.send("service_1", intro)
        until { screen.rows().last() == "doctor_intro:Li Ming" }
        // Rows 0 to 3 are the four texts, so position 4 is the doctor card.
        val card = list.adapter!!.createViewHolder(list, R.layout.item_msg_doctor_intro_left).also { list.adapter!!.bindViewHolder(it, 4) }
        card.itemView.findViewById<View>(R.id.doctorIntroLeft).performClick()
        assertTrue(Msg(25, 1) in posted && screen.isFinishing)
        c.pause().stop().destroy()
        // Destroying the screen stops the speech started above.
        assertFalse(VoiceManager.ss.isSpeaking)
    }

    @Test
    fun theRobotAnswersWithTheSeededQuestionSharingMostWords() {
        login(1, "pat-1-token", "patient_1")
        val screen = open<SimpleChatActivity> { SimpleChatActivity.start(it, 1, "service_1", "Service Desk", 0) }.get()
        screen.send("when will my order be delivered?")
        // Two rows means the sent question and a single reply.
        until { screen.rows().size == 2 }
        assertEquals(listOf("text:when will my order be delivered?", "text:Paid prescription orders leave the pharmacy within one working day."), screen.rows())
    }

    @Test
    fun heldVoiceButtonSendsARecordingOfThatLength() {
        login(1, "pat-1-token", "patient_1")
        val screen = open<SimpleChatActivity> { SimpleChatActivity.start(it, 1, "service_1", "Service Desk", 1) }.get()
        screen.findViewById<View>(R.id.audioBtn).performClick()
        val press = screen.findViewById<View>(R.id.pressToAudio)
        assertEquals(View.VISIBLE, press.visibility)
        // Press at event time 0 and release at event time 3400 ms.
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        press.dispatchTouchEvent(MotionEvent.obtain(0, 3_400, MotionEvent.ACTION_UP, 0f, 0f, 0))
        until { screen.rows().lastOrNull() == "radio:3s" }
        // 3400 ms is stored as 3000 and shown as "3s", so the length is cut down to whole seconds.
        assertEquals(3000L, (cloud.history("service_1", "patient_1", P2P, 0, 1).single().attachment as AudioAttachment).duration)
    }

    @Test
    fun consultationSendsAndTheSponsorEndsIt() {
        login(2, "doc-1-token", "doctor_1")
        val tid = cloud.createTeam("doctor_2", mapOf(TeamFieldEnum.Name to "Consult"), listOf("doctor_1")).result.team.id
        // The true passed here, together with the subtitle asserted below, lets this user end the
        // consultation.
        val c = open<TextConsultationActivity> { TextConsultationActivity.start(it, true, 1, tid, "6", arrayOf("doctor_1", "doctor_2")) }
        val screen = c.get()
        screen.send("BP 130/85")
        until { screen.rows().lastOrNull() == "text:BP 130/85" }
        // The text went to the team, so another member, doctor_2, sees it in the team's history.
        assertEquals("BP 130/85", cloud.history("doctor_2", tid, Team, 0, 1).single().content)
        assertEquals("结束会诊", screen.text(R.id.toolbarSubtitle))
        screen.findViewById<View>(R.id.toolbarSubtitle).performClick()
        screen.dialog("ConfirmDialog").findViewById<View>(R.id.ok).performClick()
        until { screen.isFinishing }
        // Ending the consultation posts Msg(15, "6") for its id before the close message.
        assertTrue(Msg(15, "6") in posted)
        closed(c, Msg(12, UpdateUnreadData(0, "6", 6)))
    }

    @Test
    fun serverHistoryPullsTwoPagesOf25ForTheNext20Older() {
        login(2, "doc-1-token", "doctor_1")
        // 45 notes on the server, numbered 0 to 44.
        repeat(45) { Api.sendTransferMessage(2, 1, "note $it", {}) }
        val screen = open<TransferConsultationActivity> { TransferConsultationActivity.start(it, 2, "patient_2", 4) }.get()
        // The first load shows the newest 20.
        until { screen.rows().size == 20 }
        screen.updateMessageList(1)
        until { screen.rows().size == 40 }
        // Forty rows of 45 notes leave notes 0 to 4 out: 45 - 40 = 5, so note 5 is the oldest row
        // shown.
        assertEquals("text:note 5", screen.rows().first())
        // With five older notes still left, pull to refresh stays enabled.
        assertTrue(screen.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled)
    }

    /** Loads older history with its second page request refused, then loads it again: the rows. */
    private fun IMBaseActivity2.olderAfterARefusedPage(): List<String> {
        // Collects io tasks instead of running them, so each page request can be run by hand.
        val queued = mutableListOf<Runnable>()
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { queued += it } }
        updateMessageList(1)
        // Runs the first page request inline.
        queued[0].run()
        // With this token the second page request is refused. The index requires that running the
        // first request queued a second one.
        LoginManager.api_token = "expired"
        queued[1].run()
        LoginManager.api_token = "doc-1-token"
        // Later requests run inline again; idling then delivers the refusal to the screen before
        // the retry.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        shadowOf(Looper.getMainLooper()).idle()
        updateMessageList(1)
        shadowOf(Looper.getMainLooper()).idle()
        return rows()
    }

    @Test
    fun olderHistoryAfterARefusedPageIsStillTheNext20() {
        login(2, "doc-1-token", "doctor_1")
        // Each screen gets 45 notes on its own server history.
        repeat(45) { Api.sendMessage(1, 1, "note $it", {}); Api.sendTransferMessage(2, 1, "note $it", {}) }
        val inquiry = open<InquiryQuestionActivity> { InquiryQuestionActivity.start(it, 1, 1, "patient_1", "1", "", false) }.get()
        val transfer = open<TransferConsultationActivity> { TransferConsultationActivity.start(it, 2, "patient_2", 4) }.get()
        listOf(inquiry, transfer).forEach { screen ->
            until { screen.rows().size == 20 }
            // After the refused page and a retry, each screen still holds 40 rows with note 5
            // first, the same result as an older load that did not fail.
            assertEquals(40 to "text:note 5", screen.olderAfterARefusedPage().let { it.size to it.first() })
        }
    }

    @Test
    fun imHistoryRefreshStaysOnOnlyWhileAPageComesBackFull() {
        login(2, "doc-1-token", "doctor_1")
        // 25 IM messages, m0 to m24.
        repeat(25) { cloud.send("doctor_2", MessageBuilder.createTextMessage("doctor_1", P2P, "m$it")) }
        val screen = open<ContactChatActivity> { ContactChatActivity.start(it, "doctor_2", 1, arrayOf()) }.get()
        val refresh = screen.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // The first page holds 20 of the 25 and is full, so refresh stays on.
        assertEquals(20 to true, screen.rows().size to refresh.isEnabled)
        screen.updateMessageList(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("text:m0", "text:m1"), screen.rows().take(2))
        // The older page brings only the 5 remaining (25 - 20), fewer than a full page, so refresh
        // switches off.
        assertEquals(25 to false, screen.rows().size to refresh.isEnabled)
    }
}
