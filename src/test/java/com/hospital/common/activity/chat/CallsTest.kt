/*
 * Runs one-to-one calls and consultations against the cloud helper from CallsSetup. The helper
 * records every signal for each account and can answer for the other party. call starts a call
 * through AVBaseActivity.start and waits until its state text appears. incoming opens the callee
 * side by having patient_5 call doctor_1. tick moves the call clocks forward so that timers and
 * time limits can be checked. The tests assert what each event shows, which signal goes back, and
 * when the screen finishes.
 */
package com.hospital.common.activity.chat

import com.hospital.common.R
import com.hospital.common.activity.CallsSetup
import com.hospital.common.common.AppManager
import com.hospital.common.entry.TeamChatData
import com.netease.lava.nertc.sdk.NERtcEx
import com.netease.lava.nertc.sdk.video.NERtcVideoView
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType
import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.WindowManager
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CallsTest : CallsSetup() {
    /** Places a call; it goes out once the permission check (run in the background) has answered. */
    private fun call(chatType: Int, remainTime: Int = 5): AVBaseActivity =
        launch<AVBaseActivity> { AVBaseActivity.start(it, ChatData(chatType, 1, 1, 42, "patient_5", remainTime)) }
            .also { a -> until { a.text(R.id.connectState).isNotEmpty() } }

    /** The ended call's screen finishes, and the host destroys it. */
    private fun ended(a: AVBaseActivity) {
        // An ended screen finishes only after time passes. The controller then destroys it so that
        // the next call in the same test starts on its own.
        tick(2)
        assertTrue(a.isFinishing)
        controller(a).pause().stop().destroy()
    }

    private fun lastSignal(account: String) = cloud.signals(account).last().eventType

    /** The other party calls the app's account, which opens the callee side. */
    private fun incoming(): AVBaseActivity = launch {
        cloud.call("patient_5", ChannelType.AUDIO, "doctor_1", "1", """{"remain_time":5,"business_id":42,"module_type":1}""")
    }

    @Test
    fun audioCallerIsAnsweredTicksAndHangsUp() {
        val a = call(2)
        assertTrue(a is AudioActivity)
        // patient_5 received a single signal: the invite, with business id 42, module type 1 and
        // remain time 5 taken from ChatData.
        assertEquals("""{"remain_time":5,"business_id":42,"module_type":1}""", cloud.signals("patient_5").single().customInfo)
        assertEquals("正在呼叫中...", a.text(R.id.connectState))
        cloud.acceptInvite("patient_5", AppManager.chatId, "doctor_1", "1")
        assertEquals("通话中...", a.text(R.id.connectState))
        // After two ticks the clock shows one second. The same offset appears in the time-limit
        // case below.
        tick(2)
        assertEquals("00:00:01", a.text(R.id.chatTime))
        a.click(R.id.hungUp)
        assertEquals("通话结束", a.text(R.id.connectState))
        // The hang-up button stays disabled while the ended screen waits to close.
        assertFalse(a.findViewById<android.view.View>(R.id.hungUp).isEnabled)
        tick(2)
        assertTrue(a.isFinishing)
    }

    @Test
    fun audioCallerRunsOutOfTimeIsRejectedOrGoesUnanswered() {
        // remainTime 1 gives sixty seconds here. One counted second leaves 59, and 59 more ticks
        // use up the time.
        val short = call(2, remainTime = 1)
        cloud.acceptInvite("patient_5", AppManager.chatId, "doctor_1", "1")
        tick(2)
        assertEquals("剩余时长:59秒", short.text(R.id.connectState))
        tick(59)
        assertEquals("时长不足", short.text(R.id.connectState))

        val rejected = call(2)
        cloud.rejectInvite("patient_5", AppManager.chatId, "doctor_1", "1")
        assertEquals("对方拒绝", rejected.text(R.id.connectState))

        val unanswered = call(2)
        // Sixty ticks with no answer cancel the call and send CANCEL_INVITE to patient_5.
        tick(60)
        assertEquals("取消拨打", unanswered.text(R.id.connectState))
        assertEquals(SignallingEventType.CANCEL_INVITE, lastSignal("patient_5"))
    }

    @Test
    fun zoomMinimisesTheCallToAWindowWhoseTapBringsItBack() {
        val a = call(2)
        cloud.acceptInvite("patient_5", AppManager.chatId, "doctor_1", "1")
        // Zoom moves the task to the back. Once the activity is stopped, a floating TextView shows
        // the state and the running clock.
        a.click(R.id.zoom)
        assertTrue(shadowOf(a).isTaskMovedToBack)
        val screen = controller(a).pause().stop()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(a.getSystemService(WindowManager::class.java))
        val window = windows.views.filterIsInstance<TextView>().single()
        assertEquals("通话中...", window.text.toString())
        tick(2)
        assertEquals("00:00:01", window.text.toString())

        // Tapping the window restarts AudioActivity with FLAG_ACTIVITY_REORDER_TO_FRONT. Resuming
        // removes the window, and the clock goes on from 00:00:01 to 00:00:02, so time kept
        // counting while the call was minimised.
        window.performClick()
        val back = shadowOf(a.application).nextStartedActivity
        assertEquals(AudioActivity::class.java.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        screen.restart().resume()
        idle()
        assertTrue(windows.views.none { it is TextView })
        tick(1)
        assertEquals("00:00:02", a.text(R.id.chatTime))
        assertEquals("通话中...", a.text(R.id.connectState))
    }

    @Test
    fun aBusyOrOfflineCalleeEndsTheCall() {
        val a = call(2)
        // A second invite that arrives during the call is answered with a CONTROL of type 100 and
        // opens no screen.
        cloud.call("doctor_2", ChannelType.AUDIO, "doctor_1", "1", "{}")
        idle()
        assertEquals(SignallingEventType.CONTROL, lastSignal("doctor_2"))
        assertEquals("""{"type":100}""", cloud.signals("doctor_2").last().customInfo)
        assertEquals(null, shadowOf(a.application).nextStartedActivity)
        // A control of type 100 from the callee shows the busy state. A callee who is offline is
        // reported before any answer comes.
        cloud.control("patient_5", AppManager.chatId, "doctor_1", """{"type":100}""")
        assertEquals("对方忙", a.text(R.id.connectState))

        cloud.setOnline("patient_5", false)
        assertEquals("对方离线", call(2).text(R.id.connectState))
    }

    @Test
    fun aCallThatFailsToGoOutEndsWithAnError() {
        // After logout the invite cannot be sent, so the screen shows the error state and then
        // closes.
        cloud.logout()
        val a = call(2)
        assertEquals("通话异常", a.text(R.id.connectState))
        ended(a)
    }

    @Test
    fun calleeAcceptsRejectsOrIsCancelled() {
        val accepted = incoming()
        assertTrue(accepted is AudioActivity)
        // Both sides build the RTC channel name from the module type and business id the call carried.
        assertEquals("jiangxi_inquiry_42", accepted.private(AVBaseActivity::class.java, "getRoomId"))
        // Agreeing sends ACCEPT from the background, so the test waits for patient_5's signal.
        accepted.click(R.id.agree)
        until { cloud.signals("patient_5").isNotEmpty() }
        assertEquals(SignallingEventType.ACCEPT, lastSignal("patient_5"))
        assertEquals("通话中...", accepted.text(R.id.connectState))
        accepted.click(R.id.hungUp)
        ended(accepted)

        val rejected = incoming()
        // Before the call is answered, hungUp rejects it and sends REJECT.
        rejected.click(R.id.hungUp)
        assertEquals(SignallingEventType.REJECT, lastSignal("patient_5"))
        assertEquals("已拒绝", rejected.text(R.id.connectState))
        ended(rejected)

        val cancelled = incoming()
        cloud.cancelInvite("patient_5", AppManager.chatId, "doctor_1", "1")
        assertEquals("对方取消", cancelled.text(R.id.connectState))
    }

    @Test
    fun videoCallShowsBothCanvasesAndSwitchesCamera() {
        val a = call(3)
        assertTrue(a is VideoActivity)
        val local = a.findViewById<NERtcVideoView>(R.id.localSurfaceViewRenderer)
        // The local view starts on the front camera, and changeCamera switches it to the back one.
        assertEquals("front camera", local.showing)
        // Minimised while it rings: the remote video that then starts shows in the window.
        a.click(R.id.zoom)
        val screen = controller(a).pause().stop()
        idle()
        val window = Shadow.extract<ShadowWindowManagerImpl>(a.getSystemService(WindowManager::class.java)).views.filterIsInstance<NERtcVideoView>().single()
        cloud.acceptInvite("patient_5", AppManager.chatId, "doctor_1", "1")
        assertTrue(window.showing.startsWith("user "))
        screen.restart().resume()
        assertTrue(a.findViewById<NERtcVideoView>(R.id.remoteSurfaceViewRenderer).showing.startsWith("user "))
        a.click(R.id.changeCamera)
        assertEquals("back camera", local.showing)
    }

    @Test
    fun consultationCallsInvitesShowsTilesMutesAndEnds() {
        val a = launch<MultiAVChatActivity> {
            // The caller starts a type 3 consultation with three members. Every other member gets
            // an INVITE whose custom info carries chat_id 8.
            MultiAVChatActivity.start(it, TeamChatData("8", 3, true, false, "patient_5", listOf("doctor_1", "doctor_2", "doctor_3")))
        }
        assertEquals(SignallingEventType.INVITE, lastSignal("doctor_2"))
        assertEquals("8", JSONObject(cloud.signals("doctor_2").last().customInfo).getString("chat_id"))
        assertEquals(SignallingEventType.INVITE, lastSignal("doctor_3"))
        val tiles = a.findViewById<RecyclerView>(R.id.recyclerView)
        // At first only the local tile exists. Each accept adds a tile, and type 3 rows use
        // item_video_live2.
        assertEquals(1, tiles.adapter!!.itemCount)
        cloud.acceptInvite("doctor_2", AppManager.chatId, "doctor_1", "2")
        assertEquals(2, tiles.adapter!!.itemCount)
        assertEquals(R.layout.item_video_live2, tiles.adapter!!.getItemViewType(0))

        a.click(R.id.mute)
        assertTrue(NERtcEx.getInstance().isRecordDeviceMute)
        // account2Uid puts the app type in the upper 32 bits. With appType 2, doctor_1 maps to
        // 2·2^32 + 1 = 8589934593; with appType 1 it maps to 2^32 + 1 = 4294967297. appType is
        // then set back to 2.
        assertEquals(8589934593L, a.private(MultiAVChatActivity::class.java, "account2Uid", "doctor_1"))
        AppManager.appType = 1
        assertEquals(4294967297L, a.private(MultiAVChatActivity::class.java, "account2Uid", "doctor_1"))
        AppManager.appType = 2

        // Hanging up asks in a ConfirmDialog, and the screen finishes only after ok.
        a.click(R.id.hungUp)
        a.dialog("ConfirmDialog", R.id.ok)
        until { a.isFinishing }
        assertTrue(a.isFinishing)
    }

    @Test
    fun audioConsultationTilesComeAndGoWithTheMembers() {
        val a = launch<MultiAVChatActivity> {
            MultiAVChatActivity.start(it, TeamChatData("8", 2, true, false, "patient_5", listOf("doctor_1", "doctor_2")))
        }
        idle()
        cloud.acceptInvite("doctor_2", AppManager.chatId, "doctor_1", "2")
        val tiles = a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!
        assertEquals(2, tiles.itemCount)
        // listVideoLive is read by reflection. Its second VideoLive belongs to doctor_2 once
        // doctor_2 accepts, and that tile goes when doctor_2 leaves.
        val members = MultiAVChatActivity::class.java.getDeclaredField("listVideoLive").apply { isAccessible = true }.get(a)
        assertEquals("doctor_2", (members as List<*>).filterIsInstance<MultiAVChatActivity.VideoLive>()[1].account)
        cloud.leave("doctor_2", AppManager.chatId, null)
        assertEquals(1, tiles.itemCount)
    }

    @Test
    fun participantLeavesOnTheEndControlEvent() {
        val a = launch<MultiAVChatActivity> {
            MultiAVChatActivity.start(it, TeamChatData("8", 2, false, false, "patient_5", listOf("doctor_1", "doctor_2")))
        }
        // Here the third flag of TeamChatData is false. A CONTROL of type 200 on doctor_2's
        // channel makes the screen leave and finish.
        val channel = cloud.call("doctor_2", ChannelType.AUDIO, "doctor_1", "2", "{}").result.channelId
        cloud.control("doctor_2", channel, "doctor_1", """{"type":200}""")
        assertTrue(a.isFinishing)
    }

    @Test
    fun chatTypePicksTheScreenAndStatesHaveTheirTexts() {
        val from = top()
        // Chat types 1 and 3 both open VideoActivity, and type 2 opens AudioActivity.
        listOf(2 to AudioActivity::class, 3 to VideoActivity::class, 1 to VideoActivity::class).forEach { (type, screen) ->
            AVBaseActivity.start(from, ChatData(type, 1, 1, 0, "patient_5", 5))
            assertEquals(screen.java.name, shadowOf(from).nextStartedActivity.component!!.className)
        }
        val a = call(2)
        // getChatState gives one text for each ChatState, listed in the order the enum declares
        // them.
        assertEquals("正在呼叫中...,取消拨打,对方拒绝,对方同意,对方忙,对方离线,通话中...,等待接听中...,已同意,已拒绝,对方取消,权限受限,通话异常,时长不足,通话结束",
            AVBaseActivity.ChatState.values().joinToString(",") { a.getChatState(it) })
    }
}
