/*
 * Each test sets app type and token, sends the page's chat bridge call, and boils the outcome down
 * to one string: the started screen's simple class name with its most telling extra, or the latest
 * toast text. Cases run as patient (app type 1) and doctor (app type 2) across chatType values.
 */
package com.hospital.common.webview

import android.os.Looper
import com.hospital.common.activity.chat.ChatData
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.http.ApiClient
import com.hospital.common.http.ApiService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The page's chat handler: startChat's branches by chatType and app type. */
@RunWith(RobolectricTestRunner::class)
class StartChatTest : PageTest() {
    /** The page asks for a chat; answers the screen started (with its telling extra) or the toast shown. */
    private fun chat(data: String, appType: Int = 2, token: String = "doc-1-token"): String {
        AppManager.appType = appType
        LoginManager.api_token = token
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // past the double-tap guard
        // Counted before the call so that only a toast this call shows ends the wait.
        val toasts = ShadowToast.shownToastCount()
        assertEquals("", call("chat", data))
        until { shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts }
        // No started screen means the call ended in a toast.
        val next = shadowOf(activity).nextStartedActivity ?: return ShadowToast.getTextOfLatestToast()
        // The first extra present wins, in order: ChatData remainTime, status, chat_type,
        // record_id.
        val extra = next.extras!!.run {
            (getSerializable("chat_data") as ChatData?)?.remainTime ?: get("status") ?: get("chat_type") ?: get("record_id")
        }
        return next.component!!.className.substringAfterLast('.') + " " + extra
    }

    @Test
    fun serviceAgentAndQuestions() {
        assertEquals("SimpleChatActivity 1", chat("""{"chatType":99}""", 1, "pat-1-token"))
        assertEquals("InquiryQuestionActivity 1", chat("""{"chatType":1,"to_id":1,"to_accid":"patient_1"}"""))
        assertEquals("InquiryQuestionActivity 4", chat("""{"chatType":4,"to_id":1,"to_accid":"patient_1"}"""))
    }

    @Test
    fun patientCallsCheckTheDoctorAndTheTimeLeft() {
        // to_id 2 is reported offline and patient 2 has no minutes yet, so both calls end in
        // toasts.
        assertEquals("对方不在线", chat("""{"chatType":2,"to_id":2,"to_accid":"doctor_2"}""", 1, "pat-1-token"))
        assertEquals("时长不足", chat("""{"chatType":2,"to_id":1,"to_accid":"doctor_1"}""", 1, "pat-2-token"))
        // Two purchases add their minutes to the one record of that type, so one screen opens.
        repeat(2) { ApiClient.retrofit.create(ApiService::class.java).applyAudioVideo(2, 1).blockingFirst() }
        assertEquals("AudioActivity 30", chat("""{"chatType":2,"to_id":1,"to_accid":"doctor_1"}""", 1, "pat-2-token"))
        // The call opened one screen only; nothing else is queued.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals("AudioActivity 15", chat("""{"chatType":2,"to_id":1,"to_accid":"doctor_1"}""", 1, "pat-1-token"))
        // The doctor's video call with record_id 2 shows ChatData's remainTime as its extra.
        assertEquals("VideoActivity 1000000", chat("""{"chatType":3,"to_id":1,"to_accid":"patient_1","record_id":2}"""))
    }

    @Test
    fun reviewAndTransfer() {
        // Left open after to_accid so each case closes it with or without a record_id.
        val review = """{"chatType":5,"to_id":1,"to_accid":"doctor_1"""
        assertEquals("ReviewConsultationActivity 9", chat("$review\",\"record_id\":9}"))
        // The patient's review, sent without a record_id, still opens the review screen, with
        // extra 3.
        assertEquals("ReviewConsultationActivity 3", chat("$review\"}", 1, "pat-1-token"))
        assertEquals("TransferConsultationActivity 4", chat("""{"chatType":6,"to_id":2,"to_accid":"patient_2","record_id":4}"""))
    }
}
