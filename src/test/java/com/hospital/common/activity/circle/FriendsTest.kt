/*
 * Covers finding a doctor and asking to be friends, answering a request from the new-friends list,
 * and a friend's detail screen. It also covers request expiry and the contact search with its
 * saved history. Requests travel as AddFriend system messages in the fake `cloud`, so each test
 * acts on one side through a screen and plays the other side directly on the cloud. The checks
 * look at both the shown texts and the stored friendship and request status.
 */
package com.hospital.common.activity.circle

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.activity.chat.ContactChatActivity
import com.hospital.common.common.AppManager
import com.hospital.common.customview.PageRecyclerView
import com.hospital.common.util.SPUtils
import com.netease.nimlib.sdk.msg.constant.SystemMessageStatus
import com.netease.nimlib.sdk.msg.constant.SystemMessageType
import com.zhy.view.flowlayout.TagFlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Finding doctors, friend requests both ways, a friend's detail, and searching the contacts. */
class FriendsTest : CircleTest() {
    /**
     * Doctor 1's incoming friend requests, read from offset 0 with a limit of 9, newest handling
     * left to the cloud.
     */
    private fun requests() = cloud.systemMessages("doctor_1", listOf(SystemMessageType.AddFriend), 0, 9)

    @Test
    fun searchADoctorAndSendARequestWhichTheyAccept() {
        // The display name is set, but the search matches on a latin key: searching "wang" lists
        // "Wang Fang".
        cloud.putUser("doctor_2", "王芳", "", "签名")
        val search = start<SearchFriendActivity>(intent(SearchFriendActivity::class.java))
        search.findViewById<EditText>(R.id.searchContent).setText("wang")
        search.view(R.id.searchFriend).performClick()
        val list = search.findViewById<PageRecyclerView>(R.id.pageRecyclerView)
        until { list.texts(R.id.contactContent) == listOf("Wang Fang") }
        list.row(0).performClick()
        val detail = start<FriendDetailActivity>(next(search))
        // On a stranger's detail the action button reads 添加好友, an add.
        assertEquals(listOf("王芳", "签名", "添加好友"), listOf(R.id.friendName, R.id.friendContent, R.id.addFriend).map { detail.window.decorView.text(it) })
        detail.view(R.id.addFriend).performClick()
        until { detail.isFinishing }
        // The request reaches doctor_2 as a system message from doctor_1.
        assertEquals(listOf("doctor_1"), cloud.systemMessages("doctor_2", listOf(SystemMessageType.AddFriend), 0, 9).map { it.fromAccount })
        // Doctor 2 accepts on the cloud side, with no screen involved.
        cloud.ackFriendRequest("doctor_2", "doctor_1", true)
        assertTrue(cloud.isFriend("doctor_1", "doctor_2"))
    }

    @Test
    fun acceptTheirRequestThenMessageAndDeleteTheFriend() {
        cloud.putUser("doctor_3", "赵磊", "", "")
        // Doctor 3 sends the request, so doctor 1 receives one.
        cloud.addFriend("doctor_3", "doctor_1", "")
        // initActivity counts the pending requests: one here.
        AppManager.initActivity()
        assertEquals(1, AppManager.unReadAddFriendCount)
        val newFriends = start<NewFriendActivity>(intent(NewFriendActivity::class.java))
        // Opening the new-friends screen marks them read.
        assertEquals(0, AppManager.unReadAddFriendCount)
        val list = newFriends.findViewById<PageRecyclerView>(R.id.pageRecyclerView)
        assertEquals(listOf("赵磊"), list.texts(R.id.friendName))
        list.row(0).findViewById<View>(R.id.lookDetail).performClick()
        val request = start<FriendDetailActivity>(next(newFriends))
        // The request layout shows only on a detail opened from a pending request.
        assertEquals(View.VISIBLE, request.view(R.id.friendRequestLayout).visibility)
        // On a request's detail, addFriend accepts.
        request.view(R.id.addFriend).performClick()
        until { request.isFinishing }
        assertTrue(cloud.isFriend("doctor_1", "doctor_3"))
        // Accepting updates the stored request as well as the friendship.
        assertEquals(SystemMessageStatus.passed, requests()[0].status)
        // The open list shows the new state without being reopened.
        assertEquals("已添加", list.row(0).text(R.id.msgState))

        // Type 3 with the friend's accid opens the detail of an existing friend.
        val friend = start<FriendDetailActivity>(intent(FriendDetailActivity::class.java, "type" to 3, "id" to 3, "accid" to "doctor_3"))
        friend.view(R.id.sendMsg).performClick()
        val chat = next(friend)
        // The chat opens with the friend's account as its target.
        assertEquals(ContactChatActivity::class.java.name to "doctor_3", chat.component!!.className to chat.getStringExtra("to_accid"))
        // For a friend the same button deletes, after a confirmation.
        friend.view(R.id.addFriend).performClick()
        confirm(friend)
        until { friend.isFinishing }
        assertFalse(cloud.isFriend("doctor_1", "doctor_3"))
    }

    @Test
    fun requestsOlderThanSevenDaysShowAsExpired() {
        cloud.putUser("doctor_3", "赵磊", "", "")
        cloud.addFriend("doctor_3", "doctor_1", "")
        // The request's send time anchors both openings below.
        val sent = requests()[0].time
        // The screen measures a request's age from the moment it opens.
        fun openAt(now: Long): PageRecyclerView {
            val controller = Robolectric.buildActivity(NewFriendActivity::class.java)
            // buildActivity makes the instance without running its lifecycle, so the field can be
            // set before onCreate reads it.
            NewFriendActivity::class.java.getDeclaredField("currentTime").apply { isAccessible = true }.setLong(controller.get(), now)
            return controller.setup().get().findViewById<PageRecyclerView>(R.id.pageRecyclerView).also { idle() }
        }
        // One week is 604,800,000 ms.
        val week = 7 * 24 * 3600 * 1000L
        // At exactly seven days the request is not yet expired: its detail link still shows and no
        // age label appears.
        val fresh = openAt(sent + week)
        assertEquals(View.VISIBLE, fresh.row(0).findViewById<View>(R.id.lookDetail).visibility)
        assertEquals(View.GONE, fresh.row(1).findViewById<View>(R.id.contactLabel).visibility)

        // One millisecond more moves it under the 一周前 label and marks it 已过期.
        val old = openAt(sent + week + 1)
        assertEquals("一周前", old.row(0).text(R.id.contactLabel))
        assertEquals("已过期", old.row(1).text(R.id.msgState))
        // The expiry is written back to the cloud's stored request, not only shown.
        assertEquals(SystemMessageStatus.expired, requests()[0].status)
    }

    @Test
    fun searchContactsMatchesTheKeysCharactersInOrderOverTeamsThenFriendsAndKeepsTheHistory() {
        // Starts from an empty saved history so the chips below come only from this test.
        SPUtils.putStringSet(app, "setSearchHistory", setOf())
        // The names test the matching: a character between (王小芳) passes, a blank between (王 芳)
        // fails, and axb must not match the key a.b.
        friends("doctor_2" to "王小芳", "doctor_3" to "王 芳", "doctor_4" to "a.b", "doctor_5" to "axb")
        team("王芳的群", "doctor_1")
        var screen = start<SearchContactActivity>(intent(SearchContactActivity::class.java))
        fun search(key: String): List<String> {
            screen.findViewById<EditText>(R.id.searchContent).setText(key)
            screen.view(R.id.toolbarSubtitle).performClick()
            idle()
            return screen.findViewById<PageRecyclerView>(R.id.pageRecyclerView).texts(R.id.contactContent)
        }
        // Anything but blanks may come between the characters; a regex sign matches only itself.
        assertEquals(listOf("王芳的群", "王小芳"), search("王芳"))
        assertEquals(listOf("a.b"), search("a.b"))

        fun chips() = screen.findViewById<TagFlowLayout>(R.id.mFlowLayout).let { flow ->
            (0 until flow.childCount).map { flow.getChildAt(it).text(R.id.text) }
        }
        // Each search is saved as a chip, in the order searched.
        assertEquals(listOf("王芳", "a.b"), chips())
        screen.findViewById<TagFlowLayout>(R.id.mFlowLayout).getChildAt(1).performClick()
        // Tapping a chip puts its text back in the search box.
        assertEquals("a.b", screen.findViewById<TextView>(R.id.searchContent).text.toString())
        screen = start(intent(SearchContactActivity::class.java))
        // Compared as a set because the reopened screen reads the history from a saved set, which
        // need not keep order.
        assertEquals(setOf("王芳", "a.b"), chips().toSet())
        screen.view(R.id.delete).performClick()
        assertEquals(listOf<String>(), chips())
    }
}
