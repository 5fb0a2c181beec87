/*
 * Posts Msg values on the RxBus one at a time, waits for each to add exactly one native call to
 * the page, then compares the whole list with the expected calls in order. The second test logs
 * in, has IM kick the account from another client, and follows the app as it clears page storage
 * and the token, waits for the page to confirm, then routes it to login behind a dialog.
 */
package com.hospital.common.webview

import com.blankj.rxbus.RxBus
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.dialog.MessageDialog
import com.netease.nimlib.sdk.ImCloud
import com.netease.nimlib.sdk.StatusCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The bus routes into the page: each Msg reaches the page with its path. */
@RunWith(RobolectricTestRunner::class)
class RoutesTest : PageTest() {
    @Test
    fun everyRouteReachesThePage() {
        // Read before posting; both unread-count messages must report this sum as their argument.
        val unread = AppManager.unReadAddFriendCount + AppManager.unreadContactMsgCount
        val routes = listOf(
            Msg(31) to "goToPage /recipe",
            Msg(30, "7") to "goToPage /inquiredetail?id=7",
            Msg(15, "5") to "goToPage /fill-feedback?id=5",
            Msg(12) to "updateJiGuang ",
            Msg(8, 3) to "goToPage /recipe-details?id=3",
            Msg(9, 4) to "goToPage /prescriptionDetails?id=4&canGoBack=true",
            Msg(32, listOf("join", "8")) to "goToPage consultation-details?type=join&id=8",
            Msg(25, 1) to "goToPage /doctor-detail?id=1&canGoBack=true",
            Msg(5) to "onFriendUnreadCountChange $unread",
            Msg(13) to "onFriendUnreadCountChange $unread",
            Msg(26, 2) to "goToPage /satisfaction?id=2",
        )
        // Each wait stops once the page-call count equals this message's position plus one; the
        // wait itself is not asserted, so a missing or reordered call surfaces in the list
        // comparison after the loop.
        for ((msg, expected) in routes) {
            RxBus.getDefault().post(msg)
            until { pageCalls().size == routes.indexOfFirst { it.first === msg } + 1 }
        }
        assertEquals(routes.map { it.second }, pageCalls())
        // This path carries a time that differs each run, so only its prefix is checked.
        RxBus.getDefault().post(Msg(23))
        assertTrue(until { pageCalls().last().startsWith("goToPage /medical?time=") })
    }

    @Test
    fun loginElsewhereClearsThePageAndSendsItToLogin() {
        call("login", """{"accid":"doctor_1","yx_token":"im-1","api_token":"doc-1-token","id":1,"h_id":1}""")
        until { ImCloud.get().account() != null }
        ImCloud.get().kick(StatusCode.KICK_BY_OTHER_CLIENT)
        // The kick first clears the page's localStorage and empties the token.
        assertTrue(until { scripts.last() == "localStorage.clear()" })
        assertEquals("", LoginManager.api_token)
        // The app goes on to route the page to login only after this script's callback answers.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null") // the page has cleared its storage
        assertTrue(until { pageCalls().last() == "goToPage /login" })
        assertTrue(ShadowDialog.getLatestDialog() is MessageDialog)
    }
}
