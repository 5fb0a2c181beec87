/*
 * Each test sets the installed version code, sends the page's login bridge call through
 * PageTest.call, then pumps the main looper with until while the effects land: IM account, push
 * alias and tags, the saved token, and whether an update dialog shows. The first test also
 * receives a push before login and checks that logout undoes the sign-in. The second clicks the
 * dialog's OK into a DownloadManager request and checks that a second login while it runs adds no
 * other.
 */
package com.hospital.common.webview

import android.app.DownloadManager
import android.view.View
import cn.jpush.android.api.JPushInterface
import com.chiclam.android.util.UpdaterUtils
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.dialog.NotificationDialog
import com.hospital.common.jpush.MyHWPushService
import com.hospital.common.util.SPUtils
import com.huawei.hms.push.RemoteMessage
import com.netease.nimlib.sdk.ImCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** login and logout from the page, and the app-version check that login runs. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : PageTest() {
    /**
     * The accid, api_token and id here are what the assertions look for in the IM account, the
     * saved token and the push alias.
     */
    private val login = """{"accid":"doctor_1","yx_token":"im-1","api_token":"doc-1-token","id":1,"h_id":1}"""

    private fun installedVersion(code: Int) {
        // Robolectric's package info is edited in place, so login's version check sees this code
        // as the installed one.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = code
    }

    /**
     * Null until login offers an update.
     */
    private fun updateOffer() = activity.supportFragmentManager.findFragmentByTag("ConfirmDialog") as NotificationDialog?

    @Test
    fun loginSignsInAndReplaysTheKeptPushLogoutSignsOut() {
        installedVersion(1)
        // A type 9 push arrives before the login below; the first assertion after login checks
        // that it reaches the page.
        Robolectric.buildService(MyHWPushService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("type" to "9", "business_id" to "4", "is_sponsor" to "true")))
        // Emptied so that the saved-token check after login proves login wrote it.
        LoginManager.api_token = ""

        // The call answers with empty data at once; its other effects come on later looper tasks,
        // hence the until waits.
        assertEquals("", call("login", login))
        // business_id 4 with is_sponsor true turns into consultation-details with type=apply and
        // id=4.
        assertTrue(until { "goToPage consultation-details?type=apply&id=4" in pageCalls() })
        assertEquals("doctor_1", ImCloud.get().account())
        // With the versionType PageTest leaves, the alias gets _test and the tag is debug; the
        // second test sets versionType 0 and gets alias_1 and release.
        assertEquals("alias_1_test", JPushInterface.getAlias())
        assertEquals(setOf("debug"), JPushInterface.getTags())
        assertEquals("doc-1-token", SPUtils.getString(app, "api_token"))
        assertTrue(until { SPUtils.getInt(app, "html_version", 0) == 1 })
        assertNull("same version: no offer", updateOffer())

        // Logout clears the IM account and alias and empties the token.
        assertEquals("", call("logout"))
        assertNull(ImCloud.get().account())
        assertNull(JPushInterface.getAlias())
        assertEquals("", LoginManager.api_token)
    }

    @Test
    fun productionPushTagsAndANewerVersionIsOfferedAndDownloadedOnceWhileItRuns() {
        // Installed code 0 is below the version login reads (the first test sees 1), so an update
        // is offered.
        installedVersion(0)
        AppManager.versionType = 0
        call("login", login)
        // Waits for the view, not just the fragment, because its OK button is clicked next.
        assertTrue(until { updateOffer()?.view != null })
        assertEquals("alias_1" to setOf("release"), JPushInterface.getAlias() to JPushInterface.getTags())
        updateOffer()!!.view!!.findViewById<View>(R.id.ok).performClick()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val id = UpdaterUtils.getLocalDownloadId(app)
        assertTrue(shadowOf(downloads.getRequest(id)).uri.toString().endsWith("/uploads/app-1.0.0.apk"))

        // With the request marked running, a second login offers no dialog within 1.5 seconds and
        // queues no second download.
        shadowOf(downloads.getRequest(id)).status = DownloadManager.STATUS_RUNNING
        call("login", login)
        assertFalse(until(1500) { updateOffer() != null })
        assertEquals(1, downloads.requestCount)
    }
}
