/*
 * Hands QR texts to ScannerActivity's `handleResult` and checks that the screen finishes on every
 * scan. A JSON job with type 1 is kept in `CAManager.scanResult`; anything else is refused with a
 * toast and leaves it null. `scanResult` is shared static state, so it is reset after each test.
 */
package com.hospital.common.activity.qrcode

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.hospital.common.activity.ca.CAManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {
    /**
     * Builds and sets up the screen, then gives it a QR result with no raw bytes and no points.
     */
    private fun scan(text: String) = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        .also { it.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE)) }

    @After
    fun forgetTheJob() {
        // Clears the static job so one test's scan can't be seen by the next.
        CAManager.scanResult = null
    }

    @Test
    fun aCaJobIsKeptForCAManager() {
        val job = """{"type":1,"id":"doc-1-token","c_type":2,"i_type":1,"code":"RX-1001"}"""
        assertTrue(scan(job).isFinishing)
        // The kept job's text is the scanned JSON unchanged.
        assertEquals(job, CAManager.scanResult.toString())
    }

    @Test
    fun otherScansAreRefusedWithTheirToast() {
        // Text that isn't JSON gives one toast; a type given as a string, or broken JSON, gives
        // another; and a type other than 1 gives a third.
        for ((text, toast) in listOf(
            "https://example.org/" to "无效信息",
            """{"type":"1"}""" to "无法处理的数据",
            "{not json}" to "无法处理的数据",
            """{"type":2}""" to "无法处理的类型"
        )) {
            assertTrue(scan(text).isFinishing)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        assertNull(CAManager.scanResult)
    }
}
