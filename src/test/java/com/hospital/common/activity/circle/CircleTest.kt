/*
 * Base class for the circle tests, running on a tall screen so that every list row is laid out.
 * Before each test it clears AppManager's activity state and resets ImCloud. It also points the
 * http layer at the server Backend.start() runs and signs in as doctor 1 on both the backend and
 * the IM. Activities opened through start are recorded and torn down in reverse order after the
 * test. Subclasses get helpers for idling, polling, intents, list rows, confirm dialogs, and
 * seeding IM friends, teams and messages.
 */
package com.hospital.common.activity.circle

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.hospital.backend.Backend
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.util.SPUtils
import com.netease.nimlib.sdk.ImCloud
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import java.io.Serializable
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The circle's screens as doctor 1 (李明 in the IM, "Li Ming" on the backend) sees them, against the
 * IM stand-in and the backend replacement; a tall screen lets every row of a list be laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
abstract class CircleTest {
    val app get() = RuntimeEnvironment.getApplication()
    val cloud: ImCloud get() = ImCloud.get()
    private val started = mutableListOf<ActivityController<*>>()

    @Before
    fun signIn() {
        // Clears AppManager's activity state before the app is initialised again for this test.
        AppManager.deInitActivity()
        ImCloud.reset()
        SPUtils.putBase(app, "VersionType", 99)
        SPUtils.putBase(app, "interfaceUrl", Backend.start())
        AppManager.initApp(app)
        AppManager.appType = 2
        asDoctor(1)
        // The IM account is set here as well as in the login below.
        LoginManager.yx_account = "doctor_1"
        cloud.putUser("doctor_1", "李明", "", "")
        cloud.login("doctor_1", "t")
    }

    @After
    fun close() = started.reversed().forEach { it.pause().stop().destroy() }

    fun asDoctor(id: Int) {
        LoginManager.api_id = id
        LoginManager.api_token = "doc-$id-token"
    }

    /**
     * Runs main looper tasks due within the next 20 ms, so short delayed posts run as well.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Unlike a plain assertion, a timeout here throws IllegalStateException with "timed out" after
     * 10 s.
     */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
            idle()
        }
    }

    fun intent(cls: Class<*>, vararg extras: Pair<String, Any>): Intent =
        Intent(app, cls).apply { extras.forEach { putExtra(it.first, it.second as Serializable) } }

    @Suppress("UNCHECKED_CAST")
    fun <A : Activity> start(intent: Intent): A =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>, intent)
            .also { started += it }.setup().get().also { idle() }

    fun next(a: Activity): Intent = shadowOf(a).nextStartedActivity

    fun <A : Activity> A.view(id: Int): View = findViewById(id)

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun RecyclerView.row(position: Int): View =
        (findViewHolderForAdapterPosition(position) ?: idle().let { findViewHolderForAdapterPosition(position) })!!.itemView

    /** The texts of the laid out rows that hold a view with that id, in list order. */
    fun RecyclerView.texts(id: Int) = (0 until (adapter?.itemCount ?: 0)).mapNotNull {
        findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(id)?.text?.toString()
    }

    fun confirm(a: FragmentActivity) {
        idle()
        (a.supportFragmentManager.findFragmentByTag("ConfirmDialog") as DialogFragment).view!!.findViewById<View>(R.id.ok).performClick()
        idle()
    }

    fun friends(vararg users: Pair<String, String>) = users.forEach { (account, name) ->
        cloud.putUser(account, name, "", "")
        // The account sends doctor_1 a friend request, and doctor_1 accepts it.
        cloud.addFriend(account, "doctor_1", "")
        cloud.ackFriendRequest("doctor_1", account, true)
    }

    fun team(name: String, creator: String, vararg members: String): String =
        cloud.createTeam(creator, mapOf(TeamFieldEnum.Name to name, TeamFieldEnum.ICON to ""), members.toList()).result.team.id

    fun say(from: String, to: String, text: String, type: SessionTypeEnum = SessionTypeEnum.P2P) {
        cloud.send(from, MessageBuilder.createTextMessage(to, type, text))
    }
}
