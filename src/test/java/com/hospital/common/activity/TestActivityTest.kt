/*
 * Checks the developer settings screen built by TestActivity. It checks the server choices, then
 * saves a custom web and interface URL and reads them back through a fresh AppManager.initApp. It
 * also checks that the send switch sets AppManager.isToAgent, and that the test button starts a
 * consultation screen which can be run. Everything runs in a single test, because each step
 * depends on the AppManager state left by the step before.
 */
package com.hospital.common.activity

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.activity.chat.MultiAVChatActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {
    @Test
    fun theCustomServerIsSavedAndUsedAtTheNextStart() {
        // AppManager.initApp loads the saved settings into AppManager. It is called again after
        // saving, so the asserts read values back from storage rather than from memory.
        val app = RuntimeEnvironment.getApplication()
        AppManager.initApp(app)
        val screen = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val versions = screen.findViewById<RadioGroup>(R.id.rgVersion)
        // There is one radio button per BASE_URL_LIST entry, plus the custom option, which has the
        // fixed id 99.
        assertEquals(AppManager.BASE_URL_LIST.size + 1, versions.childCount)
        assertEquals("自定义", (versions.findViewById<RadioButton>(99)).text)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.webLayout).visibility)

        // Choosing id 99 shows the URL inputs. The web URL is typed with spaces around it, and the
        // saved value has none, so saving trims the input.
        versions.check(99)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.interfaceLayout).visibility)
        screen.findViewById<EditText>(R.id.webUrl).setText(" http://127.0.0.1:8081/ ")
        screen.findViewById<EditText>(R.id.interfaceUrl).setText("http://127.0.0.1:8001/")
        screen.findViewById<View>(R.id.saveUrl).performClick()
        // Initialising again reads the stored values back. If saving only changed fields in
        // memory, the asserts below would fail.
        AppManager.initApp(app)
        assertEquals(99, AppManager.versionType)
        assertEquals("http://127.0.0.1:8081/" to "http://127.0.0.1:8001/", AppManager.BASE_WEB_URL to AppManager.BASE_INTERFACE_URL)

        // Ticking sendButton sets AppManager.isToAgent straight away. The flag is reset afterwards
        // because AppManager keeps its state across tests in the same process.
        screen.findViewById<CompoundButton>(R.id.sendButton).isChecked = true
        assertTrue(AppManager.isToAgent)
        AppManager.isToAgent = false

        // yx_account must be set before the click. The intent that the click starts is then run as
        // a MultiAVChatActivity, so its toolbar title can be checked.
        LoginManager.yx_account = "doctor_1"
        screen.findViewById<View>(R.id.testButton).performClick()
        val sample = Robolectric.buildActivity(MultiAVChatActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals("会诊", sample.findViewById<TextView>(R.id.toolbarTitle).text)
    }
}
