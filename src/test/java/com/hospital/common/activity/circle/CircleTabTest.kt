/*
 * Runs MainActivity on tab 1 as the doctor signed in by CircleTest and checks three things on the
 * circle screens. The first is the conversation list: its order, pinning, unread counts and
 * deletion. The second is the feed of posts, with paging, likes, and comments and replies through
 * a comment dialog. The third is IssueDynamicActivity publishing a post with two pictures, one
 * from the camera and one from the album, which must then top the feed. Lists are read through
 * CircleTest's row and texts, which rely on its tall screen.
 */
package com.hospital.common.activity.circle

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.EditText
import com.hospital.common.R
import com.hospital.common.activity.MainActivity
import com.hospital.common.common.AppManager
import com.hospital.common.customview.PageRecyclerView
import com.hospital.common.customview.SwipePageRecyclerView
import com.hospital.common.http.Api
import com.zhy.view.flowlayout.TagFlowLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** The circle tab in MainActivity: the conversations, the feed, and publishing a post. */
class CircleTabTest : CircleTest() {
    private fun circle(): MainActivity = start<MainActivity>(intent(MainActivity::class.java)).also {
        // Switches to tab 1; idling lets the circle screen attach and load.
        it.tabChange(1)
        idle()
    }

    private fun MainActivity.list(id: Int) = findViewById<SwipePageRecyclerView>(id).recyclerView

    /** Types into the comment box MainActivity shows for Msg 10 and sends; answers its hint. */
    private fun comment(text: String): String {
        // The latest dialog is taken to be the comment box. The hint is read before typing, so a
        // test can tell a new comment from a reply.
        val box = ShadowDialog.getLatestDialog()
        val input = box.findViewById<EditText>(R.id.commentInput)
        val hint = input.hint.toString()
        input.setText(text)
        box.findViewById<View>(R.id.commentSend).performClick()
        return hint
    }

    @Test
    fun conversationsNewestFirstPinnedOnTopIncomingMovesUpAndDelete() {
        listOf("doctor_2" to "王芳", "doctor_3" to "赵磊", "doctor_4" to "孙强").forEach { (account, name) ->
            cloud.putUser(account, name, "", "")
            // Messages go out in list order, so 孙强's is the newest and 王芳's the oldest.
            say(account, "doctor_1", "我是$name")
        }
        AppManager.initActivity()
        val main = circle()
        val list = main.list(R.id.conversationRecyclerView)
        assertEquals(listOf("孙强", "赵磊", "王芳"), list.texts(R.id.conversationName))

        fun operate(position: Int, id: Int) {
            // A long click opens a popup window, and the option with the given id is clicked in
            // it.
            list.row(position).performLongClick()
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(id).performClick()
            idle()
        }
        // Pins the bottom row (王芳), which moves it above the newer ones.
        operate(2, R.id.toTop)
        assertEquals(listOf("王芳", "孙强", "赵磊"), list.texts(R.id.conversationName))
        say("doctor_3", "doctor_1", "在吗")
        idle()
        // 赵磊's new message lifts it above 孙强 but not above the pinned row.
        assertEquals(listOf("王芳", "赵磊", "孙强"), list.texts(R.id.conversationName))
        assertEquals(listOf("我是王芳", "在吗", "我是孙强"), list.texts(R.id.conversationContent))
        assertEquals("2", list.row(1).text(R.id.unReadCount))
        // The unread messages add up to 1 + 2 + 1 = 4.
        assertEquals(4, AppManager.unreadContactMsgCount)

        operate(2, R.id.deleteConversation)
        assertEquals(listOf("王芳", "赵磊"), list.texts(R.id.conversationName))
        // Deleting 孙强 also removes it from the IM's recent contacts, which stay newest first.
        assertEquals(listOf("doctor_3", "doctor_2"), cloud.recentContacts("doctor_1").map { it.contactId })
        main.destoryCircleFragment()
        idle()
        // After destoryCircleFragment and idling, the circle container has no children left.
        assertEquals(0, main.findViewById<android.view.ViewGroup>(R.id.circleContainer).childCount)
    }

    @Test
    fun feedLoadsPagesLikesAndTakesACommentAndAReplyThroughTheCommentBox() {
        asDoctor(2)
        var posted = 0
        fun publish() {
            // Each post is published from the callback of the one before, so 21 posts are added in
            // order.
            Api.addDynamic("动态$posted", listOf(), null) { if (++posted < 21) publish() }
        }
        publish()
        until { posted == 21 }
        asDoctor(1)
        val main = circle()
        // Chooses the category in row 1 before reading the feed.
        main.findViewById<PageRecyclerView>(R.id.categoryRecyclerView).row(1).findViewById<View>(R.id.categoryText).performClick()
        val feed = main.list(R.id.dynamicRecyclerView)
        // The second page comes when the footer after the first twenty is reached.
        until { feed.adapter!!.itemCount > 0 }
        feed.scrollToPosition(feed.adapter!!.itemCount - 1)
        until { feed.adapter!!.itemCount > 21 }
        feed.scrollToPosition(0)
        idle()
        fun post() = feed.row(0)
        // The newest post, 动态20, comes first with doctor 2's backend name.
        assertEquals(listOf("Wang Fang", "动态20", "刚刚"), listOf(R.id.dynamicTitle, R.id.dynamicContent, R.id.dynamicTime).map { post().text(it) })

        post().findViewById<View>(R.id.dynamicZan).performClick()
        until { post().findViewById<View>(R.id.dynamicZan).isSelected }
        // Liking the post adds one tag to its approval list.
        assertEquals(1, post().findViewById<TagFlowLayout>(R.id.approvalFlowLayout).childCount)

        post().findViewById<View>(R.id.dynamicComment).performClick()
        idle()
        assertEquals("发表您的评论", comment("写得好"))
        fun comments() = post().findViewById<PageRecyclerView>(R.id.commentRecyclerView).texts(R.id.commentContent)
        // Comments are shown as "name：text" with a full-width colon.
        until { comments() == listOf("Li Ming：写得好") }
        // Clicking an existing comment opens the box as a reply, with the hint set to that
        // comment's author.
        post().findViewById<PageRecyclerView>(R.id.commentRecyclerView).row(0).findViewById<View>(R.id.commentContent).performClick()
        idle()
        assertEquals("@Li Ming：", comment("谢谢"))
        until { comments() == listOf("Li Ming：写得好", "Li Ming 回复 Li Ming：谢谢") }
    }

    @Test
    fun aPublishedPostWithTextAndTwoPicturesTopsTheFeed() {
        // The circle is opened first, so its feed is live when the new post arrives.
        val main = circle()
        // FileProvider keeps the roots of the first storage it saw; this test's storage is a new one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val picture = File(app.cacheDir, "picked.png")
        // The picked file holds a real drawable's bytes, so it decodes as an image.
        picture.writeBytes(app.resources.openRawResource(R.drawable.ic_image_p_52).readBytes())
        val issue = start<IssueDynamicActivity>(intent(IssueDynamicActivity::class.java))
        val pictures = issue.findViewById<PageRecyclerView>(R.id.pageRecyclerView)
        listOf(R.id.cameraLayout, R.id.albumLayout).forEachIndexed { i, source ->
            pictures.row(i).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(source).performClick()
            val pick = shadowOf(issue).nextStartedActivityForResult
            // The camera writes its photo where the app asked; the album hands back the picked file.
            pick.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)?.let { app.contentResolver.openOutputStream(it)!!.use { o -> o.write(picture.readBytes()) } }
            shadowOf(issue).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            idle()
        }
        // After two picks the list has 3 rows.
        assertEquals(3, pictures.adapter!!.itemCount)
        issue.findViewById<EditText>(R.id.inputText).setText("两张图")
        // Clicking the toolbar subtitle publishes the post; the screen then finishes.
        issue.view(R.id.toolbarSubtitle).performClick()
        until { issue.isFinishing }

        val feed = main.list(R.id.dynamicRecyclerView)
        until { feed.adapter!!.itemCount > 0 && feed.row(0).text(R.id.dynamicContent) == "两张图" }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dynamicRecyclerView).visibility)
        assertEquals(2, feed.row(0).findViewById<PageRecyclerView>(R.id.dynamicImages).adapter!!.itemCount)
    }
}
