/*
 * Drives the page's native handlers by name through the inherited call(...) and checks their
 * effects outside the page: activities started, values returned, toasts, dialogs, shares and
 * recorded scripts. started() consumes the next started activity and gives its simple class name.
 * Where an intent's extras or action must be read first, peekNextStartedActivity looks without
 * consuming. Handlers that finish later are waited for with until(...), and their answers are read
 * from `scripts`. Device state such as permissions, location, storage and the process is set up
 * through Robolectric shadows.
 */
package com.hospital.common.webview

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.content.FileProvider
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import cn.jiguang.share.android.api.JShareInterface
import cn.jiguang.share.wechat.Wechat
import com.bumptech.glide.Glide
import com.hospital.common.R
import com.hospital.common.activity.chat.TextConsultationActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.DownloadManager
import com.hospital.common.dialog.ShareDialog
import com.netease.nimlib.sdk.ImCloud
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.yanzhenjie.permission.bridge.BridgeActivity
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/** The page's handlers, one group at a time. */
@RunWith(RobolectricTestRunner::class)
class HandlersTest : PageTest() {
    /**
     * Uses nextStartedActivity, which removes the intent it returns; answers null when nothing was
     * started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity?.component?.className?.substringAfterLast('.')

    /** The user opens the file "just once" from X5's chooser. */
    private fun chooseOnce() {
        // Depth-first search of the view tree for the text "仅此一次"; answers null if no view has it.
        fun find(v: View): View? = if ((v as? TextView)?.text == "仅此一次") v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Searches the latest dialog; the !! fails if that dialog has no such button.
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
    }

    @Test
    fun screensAndTabs() {
        // chat_type 2 answers "" and opens the multi-party call screen.
        assertEquals("", call("teamChat", """{"chat_id":"c1","chat_type":2,"is_sponsor":true,"isPatientJoin":false,"patient_accid":"patient_1","account_list":["patient_1","doctor_2"]}"""))
        assertEquals("MultiAVChatActivity", started())
        // An anchor opens the live screen; a viewer (is_anchor false) opens the player.
        call("videoLive", """{"is_anchor":true,"live_id":1,"room_id":"r1","anchor_accid":"doctor_1","anchor_id":1,"rtmp_url":"rtmp://127.0.0.1/l"}""")
        assertEquals("VideoLiveActivity", started())
        call("videoLive", """{"is_anchor":false,"live_id":1,"room_id":"r1","anchor_accid":"doctor_1","anchor_id":1,"rtmp_url":"rtmp://127.0.0.1/l","live_start_time":"2024-01-05 10:00:00"}""")
        assertEquals("VideoLivePlayerActivity", started())
        call("goPath", "http://127.0.0.1:9/help")
        // Peeked first, so the url extra can be read before started() consumes the intent.
        assertEquals("http://127.0.0.1:9/help", shadowOf(activity).peekNextStartedActivity().getStringExtra("url"))
        assertEquals("UrlActivity", started())
        assertEquals("", call("openQRCodeScanner"))
        assertEquals("ScannerActivity", started())
        assertEquals("", call("tabChange", "1"))
        // Switching the tab hides the web view.
        assertEquals(View.GONE, activity.bdWebView.visibility)
        assertEquals("", call("finish"))
        assertTrue(activity.isFinishing)
        // Destroying the finished activity also kills the process.
        controller.destroy()
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }

    @Test
    fun textConsultationOpensOnItsTeamSendsToTheOthersAndTheSponsorEndsIt() {
        // doctor_1 logs in, and a team owned by doctor_2 with doctor_1 as a member is created. Its
        // id becomes the chat's room_id.
        val cloud = ImCloud.get().apply { login("doctor_1", "t") }
        val tid = cloud.createTeam("doctor_2", mapOf(TeamFieldEnum.Name to "Consult"), listOf("doctor_1")).result.team.id
        call("teamChat", """{"chat_id":"9","chat_type":1,"is_sponsor":true,"isPatientJoin":false,"patient_accid":"","account_list":["doctor_1","doctor_2"],"module_type":1,"room_id":"$tid"}""")
        // Robolectric does not launch activities, so the screen is built from the intent the
        // handler started.
        val screen = Robolectric.buildActivity(TextConsultationActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The send action on the keyboard sends the typed text. The history read from doctor_2's
        // side shows that it reached the other member.
        screen.findViewById<EditText>(R.id.inputText).apply { setText("BP 130/85") }.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertTrue(until { cloud.history("doctor_2", tid, SessionTypeEnum.Team, 0, 1).singleOrNull()?.content == "BP 130/85" })
        // As sponsor, the toolbar subtitle asks for confirmation. OK finishes the screen and sends
        // the page to the feedback page for chat 9.
        screen.findViewById<View>(R.id.toolbarSubtitle).performClick()
        until { screen.supportFragmentManager.findFragmentByTag("ConfirmDialog") != null }
        (screen.supportFragmentManager.findFragmentByTag("ConfirmDialog") as DialogFragment).view!!.findViewById<View>(R.id.ok).performClick()
        assertTrue(until { screen.isFinishing && "goToPage /fill-feedback?id=9" in pageCalls() })
    }

    @Test
    fun unpaidAnswersEmptyAndOpensNoChat() {
        // With payType 1 the handler answers "", starts nothing and makes no page calls.
        assertEquals("", call("pay", """{"payType":1,"data":{"order":"o1"},"chatData":{"chatType":6,"to_id":2,"to_accid":"patient_2"},"path":"/paid"}"""))
        assertNull(started())
        assertEquals(emptyList<String>(), pageCalls())
    }

    @Test
    fun shareSendsTheChosenPlatformTitleTextUrlAndImage() {
        Glide.tearDown() // Glide outlives the test before it; its caches go with that test's storage
        // Serves a drawable's raw bytes locally and returns their URL.
        val image = serve("logo.png", activity.resources.openRawResource(R.drawable.ic_chengxing).readBytes())
        assertEquals("", call("share", """{"title":"T","summary":"S","herf":"http://127.0.0.1:9/a","imageUrl":"$image"}"""))
        (ShadowDialog.getLatestDialog() as ShareDialog).findViewById<View>(R.id.shareToWX).performClick()
        // The share completes after the image has loaded, so the test waits until a platform is
        // recorded. The image data is then present.
        assertTrue(until { JShareInterface.getSharedPlatform() != null })
        val p = JShareInterface.getSharedParams()
        assertEquals(listOf(Wechat.Name, 3, "T", "S", "http://127.0.0.1:9/a", true),
            listOf(JShareInterface.getSharedPlatform(), p.shareType, p.title, p.text, p.url, p.imageData != null))
    }

    @Test
    fun callPhoneDialsWhenAllowedAndToastsWhenDenied() {
        // Without the permission, the handler starts the permission activity. Answering -1
        // (denied) leads to the "缺少相关权限" toast.
        call("callPhone", "10086")
        val ask = Robolectric.buildActivity(BridgeActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        ask.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(-1))
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "缺少相关权限" })

        // With the permission granted, it dials at once through ACTION_CALL with a tel: URI.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        call("callPhone", "10086")
        assertTrue(until { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CALL })
        assertEquals("tel:10086", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun getLocationAnswersTheFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        call("getLocation", ms = 0)
        // Each pass feeds a GPS location and advances the looper 10 ms until a script is recorded.
        // Its second argument is the location as JSON, including province, city and district
        // names.
        assertTrue(until(10000) {
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 28.68; longitude = 115.86; time = System.currentTimeMillis() })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); scripts.isNotEmpty()
        })
        val fix = JSONObject(args(scripts.last())[1])
        assertEquals(28.68, fix.getDouble("latitude"), 0.01)
        assertEquals(115.86, fix.getDouble("longitude"), 0.01)
        assertTrue(fix.has("province_name") && fix.has("city_name") && fix.has("district_name"))
    }

    @Test
    fun deviceAnswers() {
        // 2048 bytes in the cache directory are reported as "2KB". clearCache answers with the
        // size left afterwards.
        File(app.cacheDir, "page.bin").writeBytes(ByteArray(2048))
        assertEquals("2KB", call("getCacheSize"))
        assertEquals("0KB", call("clearCache"))
        assertEquals("0KB", call("getCacheSize"))
        assertEquals("1.0.0", call("appVersion"))
        assertEquals("", call("setImageParam", """{"width":300,"height":300}"""))
        assertEquals("24", call("getStatusBarHeight"))
        // Style "1" sets the light status bar flag and "0" clears it.
        assertEquals("", call("setStatusBarStyle", "1"))
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        call("setStatusBarStyle", "0")
        assertEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        val page = activity
        // The same instance survives the switch to landscape undestroyed, so the activity is not
        // recreated and the process stays alive.
        controller.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertTrue(page === activity && !page.isDestroyed && !ShadowProcess.wasKilled(android.os.Process.myPid()))
    }

    @Test
    fun caIdentityCheckAnswersOneAndUnknownCertificateTypesAnswerEmpty() {
        call("certAuth", """{"name":"Li Ming","id_card":"110101199003071234"}""", 0)
        assertTrue(until { shadowOf(app).nextStartedActivity != null }) // off to the identity check
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("hospital://cert?queryResult=true")))
        assertTrue(until { scripts.any { it.endsWith("\"1\")") } })
        // ca_type 0 answers "" and shows a toast.
        assertEquals("", call("verifyCert", """{"ca_type":0,"client_id":"client-1"}"""))
        assertEquals("不支持的CA类型", ShadowToast.getTextOfLatestToast())
        // Cleared so that the second check cannot pass on the first toast.
        ShadowToast.reset()
        assertEquals("", call("signPrescription", """{"ca_type":0,"unique_id":"RX-1001"}"""))
        assertEquals("不支持的CA类型", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openFileWritesAndOpensThePdfOnceATap() {
        // The handler decodes the Base64 argument, writes it to file/temp.pdf under the app's
        // cache folder and opens it in the file viewer library's dialog.
        assertEquals("", call("openFile", Base64.encodeToString("%PDF-1.4 one".toByteArray(), Base64.NO_WRAP)))
        val file = File(AppManager.appCacheDir, "file/temp.pdf")
        assertEquals("%PDF-1.4 one", file.readText())
        assertTrue(ShadowDialog.getLatestDialog().javaClass.name.startsWith("com.tencent.smtt"))
        // A second call straight after answers null and leaves the file unchanged.
        assertNull(call("openFile", Base64.encodeToString("%PDF-1.4 two".toByteArray(), Base64.NO_WRAP), 300))
        assertEquals("%PDF-1.4 one", file.readText())
    }

    @Test
    fun downloadFetchesANewFileOpensAKeptOneAndRefusesANameless() {
        // DownloadManager fixes its folder on the JVM's first run; this run's storage is made the one it holds.
        val folder = DownloadManager::class.java.getDeclaredField("path").apply { isAccessible = true }.get(null) as String
        ShadowEnvironment.setExternalStorageDirectory(File(folder).parentFile!!.toPath())
        // FileProvider keeps the roots of the storage it first saw; it reads this one afresh.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val url = serve("files/report.pdf", "%PDF-1.4 report".toByteArray())
        call("download", url, 0)
        assertTrue(until(10000) { ShadowDialog.getLatestDialog() != null })
        chooseOnce()
        // A new file is downloaded, opened through the chooser, and answered with "100".
        assertTrue(until { scripts.any { it.endsWith("\"100\")") } })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The same URL again opens the kept file, answered with "101". A URL without a file name
        // answers "0".
        call("download", url, 0)
        chooseOnce()
        assertTrue(until { scripts.any { it.endsWith("\"101\")") } })
        assertEquals("0", call("download", "http://127.0.0.1:9/files/"))
    }
}
