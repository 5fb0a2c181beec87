/*
 * Drives the contact list and a chat's info screen against the fake `cloud`. Each test seeds
 * friends, teams or messages there and starts a screen whose mode comes from the "type" extra: 1
 * lists the contacts, 3 with a "teamId" invites to that team, and 4 removes from it. Each test
 * then checks two things: the row texts the screen shows, and the teams and members the cloud now
 * stores. `pick` ends each picking step by waiting on a condition the caller gives, so the checks
 * that follow see the cloud after the screen's request has finished.
 */
package com.hospital.common.activity.circle

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import com.hospital.backend.Backend
import com.hospital.common.R
import com.hospital.common.activity.EditActivity
import com.hospital.common.customview.PageRecyclerView
import com.hospital.common.customview.SideBar
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Contacts, groups made and changed from them, and a chat's info screen. */
class ContactsTest : CircleTest() {
    /**
     * Each pair becomes one intent extra, so a test chooses the screen's mode and team only
     * through these pairs.
     */
    private fun contacts(vararg extras: Pair<String, Any>) = start<ContactListActivity>(intent(ContactListActivity::class.java, *extras))

    /** Ticks the rows showing those names and confirms; answers when the screen has done its work. */
    private fun pick(screen: ContactListActivity, vararg names: String, done: () -> Boolean) {
        // Rows are matched by the text in their contactContent view; a row without that view gives
        // null and is never ticked, and a name no row shows is skipped without error, so `done`
        // would then not come true.
        val list = screen.recyclerView
        (0 until list.adapter!!.itemCount).filter { list.row(it).findViewById<TextView>(R.id.contactContent)?.text in names }
            .forEach { list.row(it).findViewById<android.view.View>(R.id.checkbox).performClick() }
        // The insure view confirms the ticked rows; only after this click does the screen send its
        // request.
        screen.view(R.id.insure).performClick()
        // Waits on the caller's condition instead of a fixed idle, since the work ends with a
        // change on the cloud side.
        until(done)
    }

    private val ContactListActivity.recyclerView get() = findViewById<android.support.v7.widget.RecyclerView>(R.id.recyclerView)

    @Test
    fun contactsShowNewFriendsTeamsAndLetteredFriendsAndMakeAGroupOfTwo() {
        // Two friends and one team that doctor_1 is in give the contacts a fixed set of rows to
        // check.
        friends("doctor_2" to "王芳", "doctor_3" to "赵磊")
        team("工作群", "doctor_2", "doctor_1")
        val screen = contacts("type" to 1)
        // The new-friends row comes first, then teams, then friends.
        assertEquals(listOf("新的朋友", "工作群", "王芳", "赵磊"), screen.recyclerView.texts(R.id.contactContent))
        // Only the two friend rows carry a letter label, so exactly two labels are listed.
        assertEquals(listOf("W", "Z"), screen.recyclerView.texts(R.id.contactLabel))
        val bar = screen.findViewById<SideBar>(R.id.sideBar)
        // A y of 27.5/29 of the bar's height is the middle of the 28th of 29 equal bands; on a bar
        // 290 px tall that is y = 275, and the hint then reads Z.
        val z = bar.height * 27.5f / 29
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, z, 0))
        assertEquals("Z", (screen.view(R.id.latterHint) as TextView).text.toString())

        screen.view(R.id.addContact).performClick()
        // The addContact view opens a popup, and its newGroup item switches the same screen into
        // picking a new group.
        shadowOf(app).latestPopupWindow.contentView.findViewById<android.view.View>(R.id.newGroup).performClick()
        idle()
        // In picking mode only friends are listed; the new-friends row and the teams drop out.
        assertEquals(listOf("王芳", "赵磊"), screen.recyclerView.texts(R.id.contactContent))
        pick(screen, "王芳", "赵磊") { cloud.teams("doctor_1").size == 2 }
        // Index 1 is the new group, since the team made at setup is at index 0.
        val group = cloud.teams("doctor_1")[1]
        // Three members: the creator plus the two ticked friends.
        assertEquals(3, group.memberCount)
        assertTrue(group.icon.startsWith(Backend.start() + "uploads/"))
        idle()
        // Back in the normal list, the new team appears after the existing team and before the
        // friends.
        assertEquals(listOf("新的朋友", "工作群", "群聊", "王芳", "赵磊"), screen.recyclerView.texts(R.id.contactContent))

        // The next group starts with nobody ticked: ticking 赵磊 alone makes a group of two.
        screen.view(R.id.addContact).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<android.view.View>(R.id.newGroup).performClick()
        idle()
        pick(screen, "赵磊") { cloud.teams("doctor_1").size == 3 }
        // The creator is always a member, so ticking one friend still makes a team of two.
        assertEquals(listOf("doctor_1", "doctor_3"), cloud.memberList(cloud.teams("doctor_1")[2].id).result.map { it.account })
    }

    @Test
    fun aRemovedTeamStaysOutOfTheContactsWhenTheFriendsChange() {
        val id = team("工作群", "doctor_1", "doctor_2")
        val screen = contacts("type" to 1)
        // The team is dismissed after the screen has loaded, and the friend change that follows
        // makes the screen reload.
        cloud.dismissTeam("doctor_1", id)
        friends("doctor_2" to "王芳")
        idle()
        assertEquals(listOf("新的朋友", "王芳"), screen.recyclerView.texts(R.id.contactContent))
    }

    @Test
    fun inviteToATeamRemoveFromItAndDismissItWhenAllAreRemoved() {
        friends("doctor_2" to "王芳", "doctor_3" to "赵磊")
        val id = team("小组", "doctor_1", "doctor_2")
        fun members() = cloud.memberList(id).result.map { it.account }
        // The current members go in as account_list, and ticking one more friend grows the team
        // from 2 to 3.
        pick(contacts("type" to 3, "teamId" to id, "account_list" to arrayOf("doctor_1", "doctor_2")), "赵磊") { members().size == 3 }
        // Type 4 removes the ticked member; the list is rebuilt from the cloud so it reflects the
        // invite just made.
        pick(contacts("type" to 4, "teamId" to id, "account_list" to members().toTypedArray()), "王芳") { members().size == 2 }
        assertEquals(listOf("doctor_1", "doctor_3"), members())
        // Removing the last other member leaves no team at all for doctor_1, not a team of one.
        pick(contacts("type" to 4, "teamId" to id, "account_list" to members().toTypedArray()), "赵磊") { cloud.teams("doctor_1").isEmpty() }
    }

    @Test
    fun contactInfoShowsTheMembersRenamesTheTeamAndClearsTheHistory() {
        // putUser gives the accounts names without making them friends.
        listOf("doctor_2" to "王芳", "doctor_3" to "赵磊").forEach { cloud.putUser(it.first, it.second, "", "") }
        val id = team("小组", "doctor_1", "doctor_2", "doctor_3")
        // A team message gives the history something to clear.
        say("doctor_2", id, "大家好", SessionTypeEnum.Team)
        val info = start<ContactInfoActivity>(intent(ContactInfoActivity::class.java, "to_accid" to id, "session_type" to 2,
            "account_list" to arrayOf("doctor_1", "doctor_2", "doctor_3")))
        val list = info.findViewById<PageRecyclerView>(R.id.pageRecyclerView)
        assertEquals("小组", (info.view(R.id.toolbarTitle) as TextView).text.toString())
        // The members, then the add and (for the creator) the remove tiles, then the options.
        assertEquals(listOf("李明", "王芳", "赵磊", "", ""), list.texts(R.id.text))
        assertEquals(listOf("群聊名称", "清空聊天记录"), list.texts(R.id.optionBarName))

        // Row 6 is the team-name option and row 7 the clear-history one, as the checks after each
        // click show.
        list.row(6).performClick()
        // `next(info)` is the intent the info screen just started; starting it here runs the edit
        // screen.
        val edit = start<EditActivity>(next(info))
        edit.findViewById<TextView>(R.id.inputText).text = "新名字"
        // The toolbar subtitle works as the save button of the edit screen.
        edit.view(R.id.toolbarSubtitle).performClick()
        until { edit.isFinishing }
        assertEquals("新名字", (info.view(R.id.toolbarTitle) as TextView).text.toString())
        // The rename reaches both the title and the option row's shown value.
        assertEquals("新名字", list.row(6).text(R.id.optionBarSelectionName))

        list.row(7).performClick()
        // Clearing asks for confirmation first.
        confirm(info)
        // The cloud's history for the team, read from offset 0 with a limit of 10, is now empty.
        assertTrue(cloud.history("doctor_1", id, SessionTypeEnum.Team, 0, 10).isEmpty())

        // A member removed while the screen is open leaves it.
        cloud.removeMember("doctor_1", id, "doctor_3")
        idle()
        // The member's tile goes, and the add and remove tiles stay, since doctor_1 is still the
        // creator.
        assertEquals(listOf("李明", "王芳", "", ""), list.texts(R.id.text))
    }
}
