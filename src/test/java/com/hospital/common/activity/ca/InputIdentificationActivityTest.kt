package com.hospital.common.activity.ca

import android.content.Intent
import android.net.Uri
import android.view.View
import com.hospital.common.R
import com.hospital.common.common.Msg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputIdentificationActivityTest : CaTestBase() {
    private val screen = InputIdentificationActivity::class.java

    @Test
    fun type1RegistersTheDoctorThenTheActivationCodeRegistersTheDevice() {
        // When a phone extra is given, type 1 hides the phone field and asks only for the ID card.
        val form = open(screen, "type" to 1, "name" to "Li Ming", "phone" to "13800000001")
        assertEquals(View.GONE, form.findViewById<View>(R.id.phoneLayout).visibility)
        form.type(R.id.code, idCard)
        form.click(R.id.next)
        // Next starts the same screen again as type 2, with an auth_code extra, and finishes the
        // first form.
        val activation = openStarted(screen)
        assertEquals(2, activation.intent.getIntExtra("type", 0))
        assertTrue(form.isFinishing)

        val code = activation.intent.getStringExtra("auth_code")!!
        // A code with one extra digit is refused with a toast. The exact auth_code posts Msg(24)
        // without waiting and finishes the screen.
        activation.type(R.id.code, code + "0")
        activation.click(R.id.next)
        assertEquals("激活码输入有误", toast())
        activation.type(R.id.code, code)
        activation.click(R.id.next)
        assertEquals(listOf(Msg(24)), msgs)
        assertTrue(activation.isFinishing)
    }

    @Test
    fun theIdCardAndMobileAreCheckedBeforeAnyRequest() {
        // Without a phone extra, the phone field is shown and must be filled in.
        val form = open(screen, "type" to 1, "name" to "Li Ming")
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.phoneLayout).visibility)
        // Seventeen digits fail the ID check. The 18-character number ending in X passes, so the
        // next toast comes from the mobile number that starts with 12.
        form.type(R.id.code, "11010119900307123")
        form.click(R.id.next)
        assertEquals("身份证号码格式不正确", toast())
        form.type(R.id.code, "11010119900307123X")
        form.type(R.id.phone, "12800000001")
        form.click(R.id.next)
        assertEquals("手机号格式不正确", toast())
        // Idling runs any posted work first, so a null next activity shows that no request started
        // anything.
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun type3RegistersTheCloudCertificate() {
        // Type 3 shows the qualification field, and leaving it empty is refused before any request
        // is made.
        val form = open(screen, "type" to 3)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.qualLayout).visibility)
        form.type(R.id.code, idCard)
        form.click(R.id.next)
        assertEquals("资格证号不能为空", toast())
        form.type(R.id.qualCode, "Q-20240001")
        form.click(R.id.next)
        assertEquals(Msg(24), until { msgs.firstOrNull() })
        assertTrue(form.isFinishing)
    }

    @Test
    fun type4VerifiesTheIdentityThenOpensTheStamp() {
        val controller = launch(screen, "type" to 4, "name" to "Li Ming")
        val form = controller.get()
        // The ID card is typed with spaces around it. The id_card extra given to StampActivity
        // later equals the bare number, so the input is trimmed.
        form.type(R.id.code, " $idCard ")
        form.click(R.id.next)
        // The verification service takes the user to the page the server gave for this check.
        assertTrue(started().data.toString().contains("auth/verify?certify_id="))

        // A false queryResult reports Msg(27, 0) and a failure toast right away. A true one
        // queries in the background, then posts Msg(27, 1) and opens StampActivity.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("hospital://cert?queryResult=false")))
        assertEquals(listOf(Msg(27, 0)), msgs)
        assertEquals("身份认证失败", toast())

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("hospital://cert?queryResult=true")))
        assertEquals(Msg(27, 1), until { msgs.getOrNull(1) })
        val stamp = started()
        assertEquals(StampActivity::class.java.name, stamp.component?.className)
        assertEquals(idCard, stamp.getStringExtra("id_card"))
        assertTrue(form.isFinishing)
    }
}
