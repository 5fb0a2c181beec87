/*
 * Delivers push notifications through JPushInterface.deliver, either as just arrived or as opened.
 * Every Msg the app posts on RxBus is recorded as "what obj". state() sets how the shadowed
 * ActivityManager reports this process's importance and task count. When a notification is opened,
 * that state decides whether the message is posted after bringing the app's task to the front or
 * the launcher activity is started instead. The bus subscription is made before each test and
 * dropped after it, so messages do not carry over between tests.
 */
package com.hospital.common.jpush

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import com.blankj.rxbus.RxBus
import com.hospital.common.common.AppManager
import com.hospital.common.common.Msg
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask

/** JPush notifications through the app's receiver, as the bus hands them on to the web page. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private val posted = mutableListOf<String>()

    @Before
    fun listen() {
        AppManager.initApp(app)
        // `this` is the subscription tag that stop() unregisters with.
        RxBus.getDefault().subscribe(this, RxBus.Callback<Msg> { posted += "${it.what} ${it.obj}" })
    }

    @After
    fun stop() = RxBus.getDefault().unregister(this)

    private fun state(importance: Int, tasks: Int) {
        // Only this package's process is listed, with the given importance, and `tasks` empty app
        // tasks.
        shadowOf(am).setProcesses(listOf(RunningAppProcessInfo().also { it.processName = app.packageName; it.importance = importance }))
        shadowOf(am).setAppTasks(List(tasks) { ShadowAppTask.newInstance() })
    }

    private fun deliver(extras: String, opened: Boolean = true) {
        JPushInterface.deliver(NotificationMessage().apply { notificationExtras = extras }, opened)
        // Drains the looper so bus messages posted by the receiver reach the callback before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun arrivedUpdatesUnreadAndOpenedRoutesByType() {
        state(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 1)
        // A type 2 that only arrives posts 12 null. Opened, type 2 posts 30 with business_id, type
        // 3 posts 31, and type 9 posts 32 with "apply" when is_sponsor is true or "join"
        // otherwise. Type 5 and empty extras post nothing.
        deliver("""{"type":2}""", opened = false)
        deliver("""{"type":2,"business_id":7}""")
        deliver("""{"type":3}""")
        deliver("""{"type":9,"business_id":8,"is_sponsor":true}""")
        deliver("""{"type":9,"business_id":9}""")
        deliver("""{"type":5,"business_id":1}""")
        deliver("")
        assertEquals(listOf("12 null", "30 7", "31 null", "32 [apply, 8]", "32 [join, 9]"), posted)
    }

    @Test
    fun openedInTheBackgroundComesToFrontAndNotRunningOnlyStarts() {
        // Cached with one task: the task is moved to the front and the message is still posted.
        state(RunningAppProcessInfo.IMPORTANCE_CACHED, 1)
        deliver("""{"type":3}""")
        assertTrue(shadowOf(am.appTasks[0]).hasMovedToFront())
        assertEquals(listOf("31 null"), posted)

        // With no task, nothing new is posted; the package's launch activity is started instead.
        state(RunningAppProcessInfo.IMPORTANCE_CACHED, 0)
        deliver("""{"type":3}""")
        assertEquals(listOf("31 null"), posted)
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component,
            shadowOf(app).nextStartedActivity.component)
    }
}
