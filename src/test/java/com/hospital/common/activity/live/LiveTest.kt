/*
 * Runs the anchor's live screen and a viewer's player screen against the fake cloud's chat room
 * "room_1" and the backend. Room messages drive both screens: plain texts go into the chat list, a
 * tip whose JSON has type 1000 shows a gift, type 1001 ends the live, and a tip that isn't JSON
 * changes nothing. The live's status is read from the backend with doctor 1's token: it is 1 while
 * the live is on and 2 once the anchor closes it. Gifts go through a count dialog and a pay
 * dialog, paid either through `PaymentProvider` or from a doctor's balance.
 */
package com.hospital.common.activity.live

import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.SurfaceView
import android.view.View.MeasureSpec
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.hospital.backend.Backend
import com.hospital.billing.PaymentProvider
import com.hospital.common.R
import com.hospital.common.activity.CallsSetup
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.dialog.MessageDialog
import com.netease.neliveplayer.sdk.NELivePlayer
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveTest : CallsSetup() {
    /**
     * Sends a plain text message into room_1 as `from`.
     */
    private fun say(from: String, text: String) =
        cloud.sendRoomMessage(from, ChatRoomMessageBuilder.createChatRoomTextMessage("room_1", text))

    /**
     * The tip's content is the raw string, so tests can send JSON and non-JSON alike.
     */
    private fun tip(from: String, json: String) =
        cloud.sendRoomMessage(from, ChatRoomMessageBuilder.createTipMessage("room_1").apply { content = json })

    /** Live 1's state as the backend holds it. */
    private fun liveState(): Int {
        // A plain GET to the backend's status endpoint for live 1, as doctor 1.
        val c = URL(Backend.start() + "api/c2/know/liveStatus?id=1").openConnection() as HttpURLConnection
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("Authorization", "Bearer doc-1-token")
        // Reads data.status from the JSON body; an error response makes `inputStream` throw and
        // fails the test.
        return JSONObject(c.inputStream.reader().readText()).getJSONObject("data").getInt("status")
    }

    private fun watch(): VideoLivePlayerActivity {
        // The viewer is put in the room before the screen joins it.
        cloud.enterRoom("doctor_2", "room_1")
        return launch { VideoLivePlayerActivity.joinVideoLive(it, 1, "room_1", "doctor_2", 2, "rtmp://127.0.0.1/live/1", 0L) }
    }

    /**
     * Sends through the input's send action, then idles so the send's effects land.
     */
    private fun VideoLivePlayerActivity.send(text: String) {
        findViewById<EditText>(R.id.inputText).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_SEND)
        idle()
    }

    @Test
    fun anchorGoesLiveCountsViewersShowsMessagesAndGiftsThenCloses() {
        val a = launch<VideoLiveActivity> { VideoLiveActivity.startVideoLive(it, 1, "room_1", "doctor_1", 1, "rtmp://127.0.0.1/live/1") }
        cloud.enterRoom("patient_5", "room_1")
        // Advances the clock one step at a time until the viewer count has been shown.
        until { tick(1); a.text(R.id.liveNum).isNotEmpty() }
        assertEquals(1, liveState())
        // Two in the room: the anchor and the patient.
        assertEquals("人数  2", a.text(R.id.liveNum))
        say("patient_5", "hello")
        assertEquals(1, a.findViewById<RecyclerView>(R.id.chatListRecyclerView).adapter!!.itemCount)
        val layout = a.findViewById<RelativeLayout>(R.id.mainLayout)
        val before = layout.childCount
        tip("patient_5", "thanks")
        tip("patient_5", """{"type":1000,"gift_id":2}""")
        // The non-JSON tip adds nothing, and the gift tip adds exactly one view, an image, at the
        // end of the layout.
        assertEquals(before + 1, layout.childCount)
        assertTrue(layout.getChildAt(before) is ImageView)

        a.click(R.id.close)
        a.dialog("ConfirmDialog", R.id.ok)
        // Closing tells the viewers through a type 1001 message.
        assertEquals("""{"type":1001}""", cloud.roomMessages("room_1").last().content)
        until { liveState() == 2 }
        assertEquals(2, liveState())
        assertTrue(a.isFinishing)
    }

    @Test
    fun viewerPlaysTheSourceAndSendsMessages() {
        val a = watch()
        val holder = shadowOf(a.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        // Robolectric never creates the surface, so the callbacks are fired by hand to start
        // playback.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // Read by reflection to check the player's source and state.
        val player = VideoLivePlayerActivity::class.java.getDeclaredField("mLivePlayer").apply { isAccessible = true }.get(a) as NELivePlayer
        assertEquals("rtmp://127.0.0.1/live/1", player.dataSource)
        assertTrue(player.isPlaying)
        // The app goes to the background and comes back: the surface is made again.
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        assertTrue(player.isPlaying)

        a.send("hi")
        assertEquals("hi", cloud.roomMessages("room_1").last().content)
        // The sender's own message also goes into the chat list.
        assertEquals("hi", a.messageList.last().content)
        a.send("")
        // An empty text is refused with a toast and sent nowhere.
        assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast())
        assertEquals(1, a.messageList.size)
    }

    @Test
    fun giftIsOrderedAndPaidOnlyWhenThePaymentSucceeds() {
        // Acting as a patient, so the gift is paid through the payment provider.
        AppManager.appType = 1
        LoginManager.api_token = "pat-1-token"
        var order: String? = null
        // Records the order id and returns false, so the payment fails.
        PaymentProvider.answer = { _, o -> order = o; false }
        val a = watch()
        val gifts = a.findViewById<RecyclerView>(R.id.giftRecyclerView)
        until { gifts.adapter?.itemCount == 4 }
        // Measure and layout make the list create its view holders; before that the lookup for
        // position 1 has nothing to return.
        gifts.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.AT_MOST))
        gifts.layout(0, 0, 1080, 1920)
        val trophy = gifts.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("奖杯", trophy.findViewById<android.widget.TextView>(R.id.giftName).text)

        trophy.performClick()
        idle()
        // The count starts at 1; two plus taps make it 3.
        a.dialog("SelectCountDialog", R.id.countPlus)
        a.dialog("SelectCountDialog", R.id.countPlus)
        a.dialog("SelectCountDialog", R.id.ok)
        // The total is the unit price (5.0) times the count chosen.
        assertEquals(15.0, (a.supportFragmentManager.findFragmentByTag("SelectPayTypeDialog") as DialogFragment).arguments!!.getDouble("totalPrice"), 0.0)
        a.dialog("SelectPayTypeDialog", R.id.pay)
        until { order != null }
        // Gift orders get ids starting with G.
        assertTrue(order!!.startsWith("G"))
        // With the payment failed, no success toast shows.
        assertTrue(ShadowToast.getTextOfLatestToast() != "打赏成功")

        // A doctor whose balance covers the gift pays from it.
        AppManager.appType = 2
        LoginManager.api_token = "doc-1-token"
        trophy.performClick()
        idle()
        // Waits until the count dialog shows the doctor's balance of 500.
        until { a.supportFragmentManager.findFragmentByTag("SelectCountDialog")?.view?.findViewById<android.widget.TextView>(R.id.balance)?.text?.contains("500") == true }
        a.dialog("SelectCountDialog", R.id.ok)
        until { ShadowToast.getTextOfLatestToast() == "打赏成功" }
        // A paid gift is announced in the room as a type 1000 tip.
        assertEquals("""{"type":1000,"gift_id":2}""", cloud.roomMessages("room_1").last().content)

        tip("doctor_2", "bye")
        // The non-JSON tip is ignored; the type 1001 tip tells the viewer the live has ended.
        tip("doctor_2", """{"type":1001}""")
        assertTrue(ShadowDialog.getLatestDialog() is MessageDialog)
    }

    @Test
    fun chatListKeepsTheLatest200Messages() {
        val a = watch()
        (1..201).forEach { say("doctor_2", "$it") }
        assertEquals(200, a.messageList.size)
        // The oldest message, "1", is dropped, so the list starts at "2".
        assertEquals("2", a.messageList.first().content)
    }
}
