package com.hospital.common.activity

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TextView
import com.hospital.backend.Backend
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.util.SPUtils
import com.netease.nimlib.sdk.ImCloud
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Shared by the call and live tests: the backend and IM replacements, the app signed in as doctor_1 (doctor app),
 * patient_5, doctor_2 and doctor_3 online, and the timers on virtual time.
 */
abstract class CallsSetup {
    val time = TestScheduler()
    val cloud: ImCloud get() = ImCloud.get()
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun signIn() {
        val app = RuntimeEnvironment.getApplication()
        ImCloud.reset()
        RxJavaPlugins.setComputationSchedulerHandler { time }
        RxJavaPlugins.setNewThreadSchedulerHandler { time }
        SPUtils.putBase(app, "VersionType", 99)
        SPUtils.putBase(app, "interfaceUrl", Backend.start())
        AppManager.initApp(app)
        AppManager.appType = 2
        AppManager.chatId = ""
        LoginManager.api_token = "doc-1-token"
        LoginManager.yx_account = "doctor_1"
        cloud.login("doctor_1", "t")
        AppManager.initActivity()
        listOf("patient_5", "doctor_2", "doctor_3").forEach { cloud.setOnline(it, true) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After
    fun closeAll() {
        opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        RxJavaPlugins.reset()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun tick(seconds: Long) {
        time.advanceTimeBy(seconds, TimeUnit.SECONDS)
        idle()
    }

    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            idle()
        }
    }

    /** A screen on top, as the app has when something starts another screen. */
    fun top(): Activity = open(Robolectric.buildActivity(Activity::class.java))

    /** Runs start from a screen on top and opens the screen it started. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(start: (Activity) -> Unit): T {
        val from = top()
        start(from)
        val intent = shadowOf(from).nextStartedActivity
        return open(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent)).also { idle() }
    }

    /** The controller the host drives a screen opened here with. */
    fun controller(a: Activity) = opened.first { it.get() === a }

    private fun <T : Activity> open(c: ActivityController<T>): T = c.also { opened += it }.setup().get()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Presses a button of the dialog fragment shown under tag. */
    fun FragmentActivity.dialog(tag: String, id: Int) {
        idle()
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).view!!.findViewById<View>(id).performClick()
        idle()
    }

    /** Calls a private member, for rules no screen shows. */
    fun Any.private(owner: Class<*>, name: String, vararg args: Any): Any? =
        owner.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(this, *args)
}
