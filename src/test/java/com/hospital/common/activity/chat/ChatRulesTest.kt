/*
 * Checks MessageAdapter and MessageAdapter2 without a real chat screen. The checks cover when a
 * time header is shown, which row layout each message gets and how wide an audio bubble is. row
 * creates and binds a holder the way RecyclerView would, using a bare activity and list as the
 * parent. chat builds the server-side ChatMessage used by MessageAdapter2, with only the fields
 * these rules read.
 */
package com.hospital.common.activity.chat

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.customview.VH
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.P2P
import com.netease.nimlib.sdk.msg.model.IMMessage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The message lists' rules, through the two adapters. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    /**
     * The activity and the list with a layout manager exist only so rows can be inflated and
     * sized.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }

    /**
     * Builds the holder for the row's view type and binds position into it.
     */
    private fun RecyclerView.Adapter<VH>.row(position: Int) =
        createViewHolder(list, getItemViewType(position)).also { bindViewHolder(it, position) }.v

    /**
     * Only the type, time, direction and the extra value are set. For audio messages the extra
     * value is the length in seconds.
     */
    private fun chat(type: MsgTypeEnum, time: Long, ext: Any? = null, direct: MsgDirectionEnum = MsgDirectionEnum.In) =
        ChatMessage(0, type, direct, "", time, "", ext)

    @Test
    fun timeShowsOnlyAfterAGapOfFiveMinutes() {
        // 299,999 ms is one millisecond short of five minutes after the first message, so its time
        // is hidden. 599,999 ms is at least five minutes after both earlier messages, so its time
        // is shown.
        val adapter = MessageAdapter2(activity, listOf(0L, 299_999L, 599_999L).map { chat(MsgTypeEnum.text, it) })
        val shown = (0..2).map { adapter.row(it).findViewById<TextView>(R.id.textLeftTime).visibility }
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), shown)
    }

    @Test
    fun viewTypeFollowsMessageTypeAndDirection() {
        val file = File.createTempFile("clip", ".wav")
        // receivedCopy turns a message into one received from doctor_2. The others stay outgoing.
        // Outgoing messages map to right layouts and incoming ones to left layouts, and a tip
        // message uses the doctor intro row.
        fun im(message: IMMessage, incoming: Boolean) = if (incoming) message.receivedCopy<IMMessage>("doctor_2") else message
        val messages = listOf(
            MessageBuilder.createTextMessage("doctor_2", P2P, "a") to false,
            MessageBuilder.createTextMessage("doctor_2", P2P, "b") to true,
            MessageBuilder.createImageMessage("doctor_2", P2P, file, "图片") to false,
            MessageBuilder.createAudioMessage("doctor_2", P2P, file, 3000) to true,
            MessageBuilder.createTipMessage("doctor_2", P2P) to false
        ).map { (m, incoming) -> im(m, incoming).also { it.stamp("doctor_1", 1, MsgStatusEnum.success) } }
        val adapter = MessageAdapter(activity, messages, emptyMap())
        assertEquals(
            listOf(R.layout.item_msg_text_right, R.layout.item_msg_text_left, R.layout.item_msg_image_right,
                R.layout.item_msg_radio_left, R.layout.item_msg_doctor_intro_left),
            messages.indices.map { adapter.getItemViewType(it) }
        )
        // MessageAdapter2 picks the same layouts from ChatMessage's type and direction.
        val server = MessageAdapter2(activity, listOf(chat(MsgTypeEnum.image, 0, direct = MsgDirectionEnum.Out), chat(MsgTypeEnum.audio, 0, 1)))
        assertEquals(listOf(R.layout.item_msg_image_right, R.layout.item_msg_radio_left), (0..1).map { server.getItemViewType(it) })
    }

    @Test
    fun audioBubbleGrowsWithLengthUpToAMinute() {
        // At density 1 the bubble is 20 px plus 200 px per 60 s, at most 200 px.
        val adapter = MessageAdapter2(activity, listOf(15, 90).map { chat(MsgTypeEnum.audio, 0, it) })
        val widths = (0..1).map { adapter.row(it).findViewById<TextView>(R.id.radioLeft).layoutParams.width }
        // 15 s gives 20 + 200·15/60 = 70 px. 90 s is capped at 60 s, which gives 20 + 200 = 220
        // px.
        assertEquals(listOf(70, 220), widths)
    }
}
