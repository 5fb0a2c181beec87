package com.hospital.common.activity.ca

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.hospital.backend.Backend
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.util.SPUtils
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The app pointed at the backend replacement, a doctor signed in, and every Msg posted on the bus recorded. */
abstract class CaTestBase {
    val app get() = RuntimeEnvironment.getApplication()
    val msgs = mutableListOf<Msg>()
    val idCard = "110101199003071234"

    @Before
    fun startApp() {
        SPUtils.putBase(app, "VersionType", 99)
        SPUtils.putBase(app, "interfaceUrl", Backend.start())
        AppManager.initApp(app)
        login("doc-1-token")
        RxBus.getDefault().subscribe(this, object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg) {
                msgs += msg
            }
        })
    }

    @After
    fun stopListening() = RxBus.getDefault().unregister(this)

    fun login(token: String) {
        AppManager.appType = 2
        LoginManager.api_token = token
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [get] gives a value (the backend answers on its own threads). */
    fun <T : Any> until(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            get()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    fun <T : Activity> launch(cls: Class<T>, vararg extras: Pair<String, Any>): ActivityController<T> =
        Robolectric.buildActivity(cls, Intent(app, cls).apply {
            extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v.toString()) }
        }).setup()

    fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Any>): T = launch(cls, *extras).get()

    /** The next screen the app starts. */
    fun started(): Intent = until { shadowOf(app).nextStartedActivity }

    /** Waits for the next screen the app starts, which must be [cls], and runs it. */
    fun <T : Activity> openStarted(cls: Class<T>): T {
        val intent = started()
        org.junit.Assert.assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Waits for the ConfirmDialog on [host], answers it (ok or cancel) and gives its text. */
    fun confirm(host: AppCompatActivity, ok: Boolean = true): String {
        val dialog = until { host.supportFragmentManager.findFragmentByTag("ConfirmDialog") as DialogFragment? }
        val text = dialog.view!!.findViewById<TextView>(R.id.content).text.toString()
        dialog.view!!.findViewById<View>(if (ok) R.id.ok else R.id.cancel).performClick()
        idle()
        return text
    }
}
