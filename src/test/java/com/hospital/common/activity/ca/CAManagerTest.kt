/*
 * Exercises the certificate flows that the web app starts through CAManager, with MainActivity as
 * the host screen. verify and sign build the JSON the page would send, and every answer is
 * appended to results in order. The tests move forward by answering confirm prompts and filling in
 * the identification screens that get started. Answers arrive on backend threads, so the tests
 * wait with until. The first test covers the cloud and face types (1 and 2) for doctor 2. The
 * second covers type 3 for doctor 1. The third starts from a scanned job and goes through the
 * stamp screen and then the face screen.
 */
package com.hospital.common.activity.ca

import android.content.SharedPreferences
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.hospital.common.R
import com.hospital.common.activity.MainActivity
import com.hospital.common.activity.qrcode.ScannerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** CAManager run from MainActivity, the host the web app's CA calls come through. */
@RunWith(RobolectricTestRunner::class)
class CAManagerTest : CaTestBase() {
    private val results = mutableListOf<String>()
    // A new callback each call, as the page's bridge hands one.
    private val callback: (String) -> Unit get() = { results += it }

    /**
     * Asks for verification of the given ca_type for client-1. The answer reaches results through
     * callback.
     */
    private fun verify(host: MainActivity, caType: Int) =
        CAManager.verifyCert(host, JSONObject().put("ca_type", caType).put("client_id", "client-1"), callback)

    private fun sign(host: MainActivity, vararg param: Pair<String, Any>) =
        CAManager.signPrescription(host, JSONObject(param.toMap()), callback)

    // Doctor 2 starts with no registration; no other test registers it.
    @Test
    fun cloudAndFaceCertificatesPromptUntilRegisteredThenVerifyAndSign() {
        login("doc-2-token")
        val host = open(MainActivity::class.java)
        // Cancelling this prompt adds nothing to results: the list checked at the end holds
        // exactly five answers.
        verify(host, 2)
        assertEquals("首次使用需要注册CA证书", confirm(host, ok = false))
        verify(host, 1)
        assertEquals("首次使用需要注册CA证书", confirm(host))
        val form = openStarted(InputIdentificationActivity::class.java)
        form.type(R.id.code, idCard)
        form.type(R.id.qualCode, "Q-20240002")
        // Finishing registration answers the pending request with an empty string rather than
        // success.
        form.click(R.id.next)
        assertEquals("", until { results.firstOrNull() })

        // Once the doctor is registered, a cloud verify succeeds. The sign that follows answers
        // before the test idles again, so results[2] is read without waiting.
        verify(host, 1)
        assertEquals("success", until { results.getOrNull(1) })
        sign(host, "ca_type" to 1, "client_id" to "client-1", "unique_id" to "RX-1001")
        assertEquals("success", results[2])

        verify(host, 2)
        // The face licence check refuses the SDK's start; the test starts the screen behind it.
        until { ShadowLog.getLogsForTag("FaceSDKManager").firstOrNull() }
        open(FaceLivenessExpActivity::class.java)
        // A face verification answers with a string longer than ten characters instead of success.
        // The final list matches it by its position.
        assertTrue(until { results.getOrNull(3) }.length > 10)
        sign(host, "ca_type" to 2)
        assertEquals(listOf("", "success", "success", results[3], "success"), results)

        // The device holds the doctor's certificate now: verifying uses it and downloads nothing again.
        val writes = mutableListOf<String>()
        val watch = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> writes += key }
        // A listener on bjca_ywx records every key written to it. An empty list after the next
        // verify shows that the certificate was reused and nothing was stored again.
        app.getSharedPreferences("bjca_ywx", 0).registerOnSharedPreferenceChangeListener(watch)
        verify(host, 1)
        assertEquals("success", until { results.getOrNull(5) })
        assertEquals(emptyList<String>(), writes)
        app.getSharedPreferences("bjca_ywx", 0).unregisterOnSharedPreferenceChangeListener(watch)
    }

    @Test
    fun signetPromptsUntilTheDeviceHoldsACertificateThenVerifiesAndSigns() {
        // Runs as doctor 1, the doctor set up by the base class. Type 3 opens the form as type 1,
        // then an activation screen that is filled with the auth_code extra it was started with.
        val host = open(MainActivity::class.java)
        verify(host, 3)
        assertEquals("首次使用需要注册CA证书", confirm(host))
        val form = openStarted(InputIdentificationActivity::class.java)
        assertEquals(1, form.intent.getIntExtra("type", 0))
        form.type(R.id.code, idCard)
        form.click(R.id.next)
        val activation = openStarted(InputIdentificationActivity::class.java)
        activation.type(R.id.code, activation.intent.getStringExtra("auth_code")!!)
        activation.click(R.id.next)
        assertEquals("success", until { results.firstOrNull() })

        verify(host, 3)
        assertEquals("success", until { results.getOrNull(1) })
        // Signing with the signet takes mssp_id, sign_id and group_id instead of unique_id.
        sign(host, "ca_type" to 3, "mssp_id" to "MS", "sign_id" to "S-1", "group_id" to "G-1")
        assertEquals(listOf("success", "success", "success"), until { results.takeIf { it.size == 3 } })
    }

    @Test
    fun aScannedJobSetsTheStampThenSignsWithTheFace() {
        // The QR payload names doctor 1's token and a prescription code. MainActivity, opened
        // afterwards, then asks for a handwritten stamp first.
        open(ScannerActivity::class.java).handleResult(
            Result("""{"type":1,"id":"doc-1-token","c_type":3,"i_type":0,"code":"RX-1001"}""", null, null, BarcodeFormat.QR_CODE)
        )
        val host = open(MainActivity::class.java)
        assertEquals("首次使用需要设置手写签章", confirm(host))
        openStarted(StampActivity::class.java).savePicture("c2lnbg==")
        // The latest toast is read only after the stamp-saved toast has shown. This proves the
        // face failure came after the stamp was stored.
        assertEquals("人脸识别初始化失败", until { toast().takeIf { ShadowToast.showedToast("签章设置成功") } })
        // The face licence check refuses the SDK's start; the test starts the screen behind it.
        until { ShadowLog.getLogsForTag("FaceSDKManager").firstOrNull() }
        open(FaceLivenessExpActivity::class.java)
        // The flow counts as done once ViseLog records the face check's success line.
        until { ShadowLog.getLogsForTag("ViseLog").find { it.msg == "赣州CA人脸认证:success" } }
    }
}
