package com.hospital.common.activity.ca

import android.content.Intent
import android.net.Uri
import com.hospital.common.activity.MainActivity
import com.hospital.common.common.CertManager
import com.hospital.common.common.Msg
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CertManager's result flag, through MainActivity, which forwards onResume and onNewIntent to it. */
@RunWith(RobolectricTestRunner::class)
class CertManagerTest : CaTestBase() {
    @Test
    fun eachArmedFlagQueriesTheResultOnce() {
        fun settle() = repeat(20) { Thread.sleep(10); idle() }
        val main = launch(MainActivity::class.java)
        settle()
        msgs.clear()
        CertManager.setHId("1")
        fun arm() {
            CertManager.cert(main.get(), "Li Ming", idCard)
            started() // the verification service answers "9001" as it takes the user away
        }

        arm()
        main.pause().resume()
        until { msgs.takeIf { it.size == 1 } }
        main.pause().resume()

        // A "true" answer queries at once and disarms the flag.
        arm()
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("hospital://cert?queryResult=true")))
        until { msgs.takeIf { it.size == 2 } }
        main.pause().resume()
        main.newIntent(Intent())
        settle()
        assertEquals(listOf(Msg(27, 1), Msg(27, 1)), msgs)
    }
}
