/*
 * Checks that StampActivity loads the bundled drawing page, exposes itself to that page as the
 * "android" interface, and posts the drawn picture with its id_card extra as Msg(24) before
 * finishing.
 */
package com.hospital.common.activity.ca

import android.webkit.WebView
import com.hospital.common.R
import com.hospital.common.common.Msg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StampActivityTest : CaTestBase() {
    @Test
    fun theDrawingPageHandsItsPictureBackWithTheIdCard() {
        val stamp = open(StampActivity::class.java, "id_card" to idCard)
        val web = shadowOf(stamp.findViewById<WebView>(R.id.webView))
        assertEquals("file:///android_asset/stamp/stamp_draw.html", web.lastLoadedUrl)
        // The page must call window.android.savePicture. The activity registers itself under that
        // name, so the call reaches its savePicture.
        assertTrue(stamp.assets.open("stamp/stamp_draw.html").reader().readText().contains("window.android.savePicture("))
        assertSame(stamp, web.getJavascriptInterface("android"))

        // The test calls savePicture directly with the image string, as the page would.
        stamp.savePicture("c2lnbg==")
        assertEquals(listOf(Msg(24, mapOf("id_card" to idCard, "image" to "c2lnbg=="))), msgs)
        assertTrue(stamp.isFinishing)
    }
}
