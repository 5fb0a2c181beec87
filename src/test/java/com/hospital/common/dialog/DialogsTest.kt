/*
 * Shows each of the app's dialogs inside a Robolectric activity, taps its controls, and checks
 * both its text and what its callback reports, collecting everything in `got`. Fragment dialogs
 * (BaseDialog subclasses) go through show(), which packs arguments into a Bundle, hooks the
 * listener and adds the fragment through the support FragmentManager. Plain dialogs take their
 * callback in the constructor and are shown directly. After each tap the main looper is drained,
 * so dismissals and posted work finish before assertions run.
 */
package com.hospital.common.dialog

import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.example.xlhratingbar_lib.XLHRatingBar
import com.hospital.common.R
import com.hospital.common.activity.MainActivity
import com.hospital.backend.Backend
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseDialog
import com.hospital.common.common.LoginManager
import com.hospital.common.entry.ImageItem
import com.hospital.common.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Callbacks append in the order they fire, and each test compares the full list, so the order
     * of taps decides the expected values.
     */
    private val got = mutableListOf<Any?>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Int values go in with putInt and Double values with putDouble; any other value is cast to
     * String, so a different type throws ClassCastException. Arguments are set before the dialog
     * is added.
     */
    private fun <T : BaseDialog> show(dialog: T, vararg args: Pair<String, Any>): T {
        dialog.arguments = Bundle().apply {
            args.forEach { (k, v) -> if (v is Int) putInt(k, v) else if (v is Double) putDouble(k, v) else putString(k, v as String) }
        }
        dialog.withListener { code, data -> got += code to data }
        dialog.show(activity.supportFragmentManager, null)
        // Fragment transactions run on the main looper, so the dialog's view exists only after
        // this idle.
        idle()
        return dialog
    }

    /**
     * Fails with a null pointer if the dialog's view has not been created yet.
     */
    private fun BaseDialog.click(id: Int) = view!!.findViewById<View>(id).performClick().also { idle() }
    private fun BaseDialog.text(id: Int) = view!!.findViewById<TextView>(id).text.toString()

    @Test
    fun confirmDialogShowsEachTypeAndReportsOkCancelBackAndOutside() {
        val contents = mapOf(0 to "您确定要放弃此次咨询吗？", 1 to "您确定要结束此次咨询吗？",
            2 to "为了保证您正常使用,请在设置中允许以下权限:存储,位置,电话,麦克风,摄像头", 3 to "您确定要结束此次会诊吗？",
            4 to "您确定要结束此次查房吗？", 100 to "自定义")
        // Types 0–4 show their fixed text even though "自定义" is passed as content; type 100 shows
        // the passed content.
        contents.forEach { (type, content) ->
            val d = show(ConfirmDialog(), "type" to type, "content" to "自定义")
            assertEquals(content, d.text(R.id.content))
            d.dismiss()
        }
        val d = show(ConfirmDialog(), "type" to 0)
        assertEquals(listOf("继续回答", "确认结束"), listOf(d.text(R.id.cancel), d.text(R.id.ok)))
        d.click(R.id.ok)
        assertFalse(d.isAdded)
        show(ConfirmDialog(), "type" to 2).click(R.id.cancel)
        show(ConfirmDialog()).dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        show(ConfirmDialog()).dialog!!.cancel()
        idle()
        // OK reports 1. Cancel, the back key and cancelling the dialog each report 0. All four
        // carry null data.
        assertEquals(listOf(1 to null, 0 to null, 0 to null, 0 to null), got)
    }

    @Test
    fun evaluateDialogReportsTheStarsTapped() {
        val d = show(EvaluateDialog())
        // Child 3 is the fourth star, and OK then reports 4.
        d.view!!.findViewById<XLHRatingBar>(R.id.touchRatingView).getChildAt(3).performClick()
        d.click(R.id.ok)
        assertEquals(listOf(1 to 4), got)
    }

    @Test
    fun notificationDialogShowsVersionAndContent() {
        val d = show(NotificationDialog(), "version_name" to "2.1.0", "content" to "修复问题")
        // The version name is shown with a "v" in front.
        assertEquals("v2.1.0", d.text(R.id.versionName))
        assertEquals("修复问题", d.text(R.id.content))
        d.click(R.id.ok)
        assertEquals(listOf(1 to null), got)
    }

    @Test
    fun selectCountDialogKeepsBoundsAndLetsTheDoctorsBalanceDecide() {
        // Points the app at the local backend and logs in as a doctor (appType 2), because this
        // dialog loads the balance from the server.
        SPUtils.putBase(activity, "VersionType", 99)
        SPUtils.putBase(activity, "interfaceUrl", Backend.start())
        AppManager.initApp(activity.application)
        AppManager.appType = 2
        LoginManager.api_token = "doc-1-token"
        // The balance arrives asynchronously, so open() polls for up to 10 s, sleeping 5 ms and
        // draining the looper, until the balance text appears.
        fun open() = show(SelectCountDialog(), "price" to 100.0).also { d ->
            val end = System.currentTimeMillis() + 10_000
            while (d.text(R.id.balance) != "余额：500.0" && System.currentTimeMillis() < end) Thread.sleep(5).also { idle() }
        }
        val d = open()
        // The count starts at 1 and minus never takes it lower.
        d.click(R.id.countMinus)
        assertEquals("1", d.text(R.id.count))
        val plus = d.view!!.findViewById<View>(R.id.countPlus)
        // 10,000 taps stop at 9999. The tip shows count × price, here 9999 × 100.0 = 999900.0.
        repeat(10_000) { plus.performClick() }
        assertEquals(listOf("9999", "您确定花费¥999900.0支持医师吗？"), listOf(d.text(R.id.count), d.text(R.id.tip)))
        d.click(R.id.ok)
        open().click(R.id.giveAway)
        // OK reports code 1 with the count. giveAway on a fresh dialog reports code 2 with 1.
        assertEquals(listOf(1 to 9999, 2 to 1), got)
    }

    @Test
    fun selectPayTypeDialogReturnsTheChosenType() {
        val d = show(SelectPayTypeDialog(), "totalPrice" to 12.5)
        assertEquals("金额 ¥12.5 元", d.text(R.id.totalPrice))
        // Choosing WeChat and paying reports 2. Paying without a choice reports 1.
        d.click(R.id.payByWeiXin)
        d.click(R.id.pay)
        show(SelectPayTypeDialog(), "totalPrice" to 1.0).click(R.id.pay)
        assertEquals(listOf(2 to null, 1 to null), got)
    }

    @Test
    fun sheetDialogsReportTheirCodes() {
        // The four share buttons report 1 to 4 in this order, and each tap closes the dialog.
        for (id in listOf(R.id.shareToQQ, R.id.shareToWX, R.id.shareToWXCircle, R.id.shareToWeiBo)) {
            val d = ShareDialog(activity) { got += it }.apply { show() }
            d.findViewById<View>(id).performClick()
            assertFalse(d.isShowing)
        }
        for (id in listOf(R.id.cancel, R.id.videoChat, R.id.audioChat)) {
            // Cancel, video and audio report 0, 1 and 2.
            SelectAVChatDialog(activity) { got += it }.apply { show() }.findViewById<View>(id).performClick()
        }
        for (id in listOf(R.id.mainLayout, R.id.newGroup, R.id.addFriend)) {
            // The taps reach the content view without showing the dialog; they report 0, 1 and 2.
            AddContactDialog(activity) { got += it }.contentView.findViewById<View>(id).performClick()
        }
        SelectImageDialog(activity) { got += it }.apply { show() }.findViewById<View>(R.id.cameraLayout).performClick()
        SelectImageDialog(activity) { got += it }.apply { show() }.findViewById<View>(R.id.albumLayout).performClick()
        // Camera and album report 1 and 2; cancelling reports 0 once the looper has run.
        SelectImageDialog(activity) { got += it }.apply { show() }.cancel()
        idle()
        assertEquals(listOf(1, 2, 3, 4, 0, 1, 2, 0, 1, 2, 1, 2, 0), got)
    }

    @Test
    fun showImageListDialogDeletesImagesAndReturnsThem() {
        val items = mutableListOf(ImageItem("a", null, R.drawable.ic_chengxing, 0), ImageItem("b", null, R.drawable.ic_xianxxing, 0))
        val first = items[0]
        val second = items[1]
        // The title reads position/total; it opens on the second of the two images.
        val d = ShowImageListDialog(activity, 1, items, 1) { code, deleted -> got += code to deleted.toList() }
        d.show()
        assertEquals("2/2", d.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        // The subtitle deletes the shown image from the caller's own list, which drops to the
        // first item.
        d.findViewById<View>(R.id.toolbarSubtitle).performClick()
        assertEquals("1/1", d.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertEquals(listOf(first), items)
        // Deleting the last image closes the dialog and reports 0 with the deleted items in
        // deletion order, second then first.
        d.findViewById<View>(R.id.toolbarSubtitle).performClick()
        assertFalse(d.isShowing)
        assertEquals(listOf(0 to listOf(second, first)), got)
    }
}
