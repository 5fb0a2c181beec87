/*
 * Checks the http layer by running real Api calls against a local backend that Backend.start()
 * launches and returns the address of. The address is written to preferences before
 * AppManager.initApp, so that Api targets it. login(...) sets the app type and token, which
 * together choose c1 or c2 paths and the token sent. Responses arrive off the main thread, so
 * call() passes handlers that store whatever arrives and polls the main looper until one fires.
 * The tests cover success and missing data, error codes with and without an error handler, network
 * failure, headers, multipart upload and per-app-type paths.
 */
package com.hospital.common.http

import android.os.Looper
import com.hospital.backend.Backend
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.entry.DoctorInfo
import com.hospital.common.entry.Gift
import com.hospital.common.entry.Message
import com.hospital.common.entry.Page
import com.hospital.common.entry.UploadFile
import com.hospital.common.util.SPUtils
import java.io.File
import java.io.IOException
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The http layer's rules, run through Api against the loopback backend stand-in (one per process). */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    /**
     * Tokens the backend recognises, for patient 1 and doctor 1.
     */
    private val patient = "pat-1-token"
    private val doctor = "doc-1-token"

    @Before
    fun pointAppAtBackend() {
        val app = RuntimeEnvironment.getApplication()
        SPUtils.putBase(app, "VersionType", 99)
        SPUtils.putBase(app, "interfaceUrl", Backend.start())
        AppManager.initApp(app)
    }

    private fun login(appType: Int, token: String) {
        AppManager.appType = appType
        LoginManager.api_token = token
    }

    /**
     * Waits at most 10 s, sleeping 5 ms and draining the main looper so posted callbacks run. A
     * timeout returns quietly and leaves the following assertion to fail.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Starts a call and waits until its success or error handler runs; answers what it got. */
    private fun <T> call(start: ((T) -> Unit, (Throwable) -> Unit) -> Unit): Any? {
        var out: Any? = null
        // Both handlers write the same variable, so a success value and an error are told apart
        // only by type. If neither handler fires, the result is null after 10 s.
        start({ out = it }, { out = it })
        until { out != null }
        return out
    }

    /**
     * The cast throws if the call succeeded or never answered.
     */
    private fun <T> fails(start: ((T) -> Unit, (Throwable) -> Unit) -> Unit) = call(start) as CustomException

    @Test
    fun code200GivesDataAndMissingDataGivesZero() {
        login(2, doctor)
        @Suppress("UNCHECKED_CAST")
        val gifts = call<List<Gift>> { ok, _ -> Api.getGiftList(ok) } as List<Gift>
        assertEquals(listOf(1, 2, 3, 4), gifts.map { it.id })
        // liveStatus answers {"code":200,...} with no data.
        assertEquals(0.0, call<Any> { ok, _ -> Api.updateLiveState(1, 1, ok) })
    }

    @Test
    fun otherCodesGiveCustomExceptionAndAToastWithoutHandler() {
        login(2, "no-such-token")
        // An unknown token gives code 401 with the server's message. With an error handler
        // supplied, no toast is shown.
        val e = fails<DoctorInfo> { ok, err -> Api.getDoctorInfo(ok, err) }
        assertEquals(401 to "Unauthenticated", e.code to e.msg)
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        login(2, doctor)
        // Without an error handler, the same kind of failure surfaces as a toast carrying the
        // server's message.
        Api.getDynamicDetail(424242) {}
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("post 424242 not found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun networkFailureReachesTheErrorHandler() {
        // Nothing listens on loopback port 1, so the connection fails and the exception's cause is
        // an IOException.
        val e = fails<DoctorInfo> { ok, err -> Api.getDoctorInfo2CA("Bearer $doctor", "http://127.0.0.1:1/", ok, err) }
        assertTrue(e.errorCause is IOException)
    }

    @Test
    fun authorizationIsAddedUnlessPresentAndAcceptIsAdded() {
        // The stand-in answers code 406 to requests without Accept: application/json.
        login(2, doctor)
        assertEquals(1, (call<DoctorInfo> { ok, _ -> Api.getDoctorInfo(ok) } as DoctorInfo).id)
        // When the caller supplies its own Authorization value it is kept, so the answer is user 2
        // instead of the logged-in doctor 1.
        assertEquals(2, (call<DoctorInfo> { ok, _ -> Api.getDoctorInfo2CA("Bearer doc-2-token", "api/c2/user/index", ok) } as DoctorInfo).id)
    }

    @Test
    fun uploadFileSendsTypeAndFileParts() {
        login(2, doctor)
        // Five arbitrary bytes; the assertions that follow read them back through the returned
        // URL.
        val file = File.createTempFile("scan", ".png").apply { writeBytes(byteArrayOf(7, 0, 13, 10, 42)) }
        // The stand-in refuses an upload without a "type" part (code 422).
        val up = call<UploadFile> { ok, err -> Api.uploadFile(3, file, ok, err) } as UploadFile
        // full_url is the backend's loopback address followed by the relative url.
        assertTrue(up.full_url.startsWith("http://127.0.0.1:") && up.full_url.endsWith(up.url))
        assertArrayEquals(file.readBytes(), URL(up.full_url).readBytes())
    }

    // The stand-in takes patient tokens only on c1 paths and doctor tokens only on c2 paths.
    @Test
    fun appTypeChoosesC1OrC2Paths() {
        login(1, patient)
        call<Int> { ok, err -> Api.sendMessage(1, 1, "from patient", ok, err) }
        login(2, doctor)
        call<Int> { ok, err -> Api.sendMessage(1, 1, "from doctor", ok, err) }
        @Suppress("UNCHECKED_CAST")
        val page = call<Page<Message>> { ok, _ -> Api.getMessageList("1", 1, 2, ok) } as Page<Message>
        // Each send succeeded only because it used its app type's path. The page lists the
        // doctor's later message first.
        assertEquals(listOf("from doctor", "from patient"), page.data.map { it.content })
    }

    @Test
    fun answerAndReviewListsFollowAppType() {
        login(1, patient)
        call<Int> { ok, err -> Api.sendQuestionMessage(1, 1, "is it serious?", 1, ok, err) }
        login(2, doctor)
        call<Any> { ok, err -> Api.sendReviewMessage(1, 1, "after meals", 3, ok, err) }
        // Both sides read the same answer and review, each through its own app type's path.
        for ((type, token) in listOf(1 to patient, 2 to doctor)) {
            login(type, token)
            // c1 reads question/msgList?id=, c2 question/msgList?order_id=; c1 medicine/msgList, c2 medicine/msgFzList.
            @Suppress("UNCHECKED_CAST")
            val answers = call<Page<Message>> { ok, _ -> Api.getAnswerList(1, 1, 1, ok) } as Page<Message>
            @Suppress("UNCHECKED_CAST")
            val review = call<Page<Message>> { ok, _ -> Api.getReviewMessageList(3, 1, 1, ok) } as Page<Message>
            assertEquals(listOf("is it serious?", "after meals"), listOf(answers.data[0].content, review.data[0].content))
        }
    }

    @Test
    fun giftPathsFollowAppType() {
        for ((type, token) in listOf(1 to patient, 2 to doctor)) {
            login(type, token)
            @Suppress("UNCHECKED_CAST")
            val gift = (call<List<Gift>> { ok, _ -> Api.getGiftList(ok) } as List<Gift>)[1]
            // Orders two of the second gift at twice its price; the order number the server
            // returns starts with "G".
            val order = call<Any> { ok, err -> Api.addGift(gift.id, 2, gift.price * 2, 1, 1, ok, err) }
            assertTrue(order.toString().startsWith("G"))
        }
    }

    @Test
    fun endConsultationModuleOneEndsTheConsultationOthersThePatientRoom() {
        login(2, doctor)
        // Module 2 on room "5" leaves the consultation open: sending still succeeds and yields a
        // Double. Module 1 ends it, and a later send fails with 409.
        call<Any> { ok, _ -> Api.endConsultation(2, "5", ok) }
        assertTrue(call<Any> { ok, err -> Api.sendConsultationMessage(5, 1, "room closed", 1, ok, err) } is Double)
        call<Any> { ok, _ -> Api.endConsultation(1, "5", ok) }
        assertEquals(409, fails<Any> { ok, err -> Api.sendConsultationMessage(5, 1, "too late", 1, ok, err) }.code)
    }
}
