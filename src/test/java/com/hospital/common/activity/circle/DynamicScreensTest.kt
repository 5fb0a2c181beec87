/*
 * Tests a post's detail screen and a doctor's post history against the backend through `Api`.
 * `publish` posts as the given doctor and switches back to doctor 1, so every screen is viewed as
 * doctor 1, and the number passed decides whose post it is. Loading is asynchronous, so the tests
 * wait with `until` on the rows' texts before clicking. One test also holds back the IO requests
 * to run them out of order, so it can check a comment answered before its post.
 */
package com.hospital.common.activity.circle

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.blankj.rxbus.RxBus
import com.hospital.common.R
import com.hospital.common.common.Msg
import com.hospital.common.customview.PageRecyclerView
import com.hospital.common.customview.SwipePageRecyclerView
import com.hospital.common.dialog.ShowImageListDialog
import com.hospital.common.http.Api
import com.zhy.view.flowlayout.TagFlowLayout
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** A post's detail screen and a doctor's post history. */
class DynamicScreensTest : CircleTest() {
    /**
     * Posts as `doctor` and returns the new post's id, leaving doctor 1 as the acting user.
     */
    private fun publish(doctor: Int, content: String, vararg images: String): Int {
        asDoctor(doctor)
        var id = 0
        // The id comes back as a `Number` and is read through `toInt()`, so it works whatever
        // numeric type the response parser chose; the first image, or null, is passed as the
        // cover.
        Api.addDynamic(content, images.toList(), images.firstOrNull()) { id = (it as Number).toInt() }
        // Needs the backend to give a positive id; a zero id would keep this wait going.
        until { id > 0 }
        asDoctor(1)
        return id
    }

    @Test
    fun postDetailLikesCommentsRepliesAndDeletesYourOwnPost() {
        val id = publish(1, "我的动态")
        // isMy is true because doctor 1 wrote the post, and that is what offers the delete in the
        // toolbar.
        val detail = start<DynamicDetailActivity>(intent(DynamicDetailActivity::class.java, "dynamicId" to id, "isMy" to true))
        val list = detail.findViewById<PageRecyclerView>(R.id.pageRecyclerView)
        until { list.texts(R.id.dynamicContent) == listOf("我的动态") }
        // Row 0 is fetched again on every call because refreshes rebind the rows, and a view kept
        // from earlier could be stale.
        fun post() = list.row(0)
        post().findViewById<View>(R.id.dynamicZan).performClick()
        until { post().findViewById<View>(R.id.dynamicZan).isSelected }
        // The like adds one chip: doctor 1's.
        assertEquals(1, post().findViewById<TagFlowLayout>(R.id.approvalFlowLayout).childCount)

        val input = detail.findViewById<EditText>(R.id.inputText)
        fun comments() = post().findViewById<PageRecyclerView>(R.id.commentRecyclerView).texts(R.id.commentContent)
        input.setText("很好")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // A comment shows as the author's name, a full-width colon, then the text.
        until { comments() == listOf("Li Ming：很好") }
        // Tapping a comment makes its author the reply target, which shows in the input's hint.
        post().findViewById<PageRecyclerView>(R.id.commentRecyclerView).row(0).findViewById<View>(R.id.commentContent).performClick()
        assertEquals("@Li Ming：", input.hint.toString())
        input.setText("是的")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // A reply shows as the replier, 回复, then the target, then the text.
        until { comments() == listOf("Li Ming：很好", "Li Ming 回复 Li Ming：是的") }

        val heard = mutableListOf<Any?>()
        // `heard` doubles as the subscriber tag, so it must be the same object passed to
        // unregister.
        RxBus.getDefault().subscribe(heard, object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg) {
                // Only message 21 is kept; its obj should be the deleted post's id.
                if (msg.what == 21) heard += msg.obj
            }
        })
        detail.view(R.id.toolbarSubtitle).performClick()
        confirm(detail)
        until { detail.isFinishing }
        // Unregistering stops this list from catching events in later tests.
        RxBus.getDefault().unregister(heard)
        // Exactly one delete event, carrying this post's id.
        assertEquals(listOf<Any?>(id), heard)
    }

    @Test
    fun aCommentSentBeforeThePostHasLoadedShowsOnceItLoads() {
        // Written by doctor 2, so the screen is opened without isMy.
        val id = publish(2, "刚发的动态")
        // The requests wait here until the test runs them.
        val requests = mutableListOf<Runnable>()
        // Every IO task is queued instead of run, in the order issued: index 0 is the post's load,
        // index 1 the comment's send.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { requests += it } }
        val detail = start<DynamicDetailActivity>(intent(DynamicDetailActivity::class.java, "dynamicId" to id))
        val input = detail.findViewById<EditText>(R.id.inputText)
        input.setText("沙发")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // Later requests, issued after this point, run normally again.
        RxJavaPlugins.reset()
        // The comment is answered first; a crash in its callback, which would end the app, fails the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        try {
            requests[1].run()
            idle()
        } finally {
            // Cleared in `finally` so the rethrowing handler never outlives this step, even when
            // it fails.
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        // Only now does the post load, after the comment's answer.
        requests[0].run()
        val list = detail.findViewById<PageRecyclerView>(R.id.pageRecyclerView)
        // The adapter stays null until the load has filled the list.
        until { list.adapter != null && list.texts(R.id.dynamicContent) == listOf("刚发的动态") }
        until { list.row(0).findViewById<PageRecyclerView>(R.id.commentRecyclerView).texts(R.id.commentContent) == listOf("Li Ming：沙发") }
    }

    @Test
    fun historyDatesAPostOfAnEarlierYearWithItsOwnYear() {
        // Doctor 1's history on the backend ends with a post from an earlier year.
        val history = start<DynamicHistoryActivity>(intent(DynamicHistoryActivity::class.java, "doctorId" to 1))
        val list = history.findViewById<SwipePageRecyclerView>(R.id.pageRecyclerView).recyclerView
        until { list.texts(R.id.dynamicContent).lastOrNull() == "往年的动态" }
        // That post gets its own year label, while the later posts come first.
        assertEquals("2020年", list.texts(R.id.year).last())
    }

    @Test
    fun historyShowsAnotherDoctorsPostsUnderTheirBackgroundAndOpensThemByFriendship() {
        val id = publish(2, "带图的动态", "uploads/1/a.jpg")
        // Opens doctor 2's history, as a friend or not, and returns row 1, taken as the new post,
        // once the header name and that post have both loaded.
        fun history(friend: Boolean): Pair<DynamicHistoryActivity, View> {
            val history = start<DynamicHistoryActivity>(intent(DynamicHistoryActivity::class.java, "doctorId" to 2, "isMyFriend" to friend))
            val list = history.findViewById<SwipePageRecyclerView>(R.id.pageRecyclerView).recyclerView
            until { list.texts(R.id.userName) == listOf("Wang Fang") && list.texts(R.id.dynamicContent).firstOrNull() == "带图的动态" }
            return history to list.row(1)
        }
        // For a non-friend, a tap only shows the images in a dialog.
        history(false).second.performClick()
        assertTrue(ShadowDialog.getLatestDialog() is ShowImageListDialog)

        val (history, post) = history(true)
        post.performClick()
        val opened = next(history)
        assertEquals(DynamicImageDetailActivity::class.java.name, opened.component!!.className)
        // The default for isMy is true, so a missing extra would fail this check rather than pass
        // it.
        assertEquals(id to false, opened.getIntExtra("dynamicId", 0) to opened.getBooleanExtra("isMy", true))
        val detail = start<DynamicImageDetailActivity>(opened)
        until { detail.findViewById<PageRecyclerView>(R.id.dynamicImages).adapter!!.itemCount == 1 }
        assertEquals("带图的动态", (detail.view(R.id.dynamicContent) as android.widget.TextView).text.toString())
        // The delete stays hidden on another doctor's post.
        assertEquals(View.GONE, detail.view(R.id.toolbarSubtitle).visibility)
    }
}
