/*
 * Pins down the behaviour of the util helpers: TimeUtils formatting, relative and chat times and
 * same-day or same-year checks; PinYinUtils head letters; ValidatorUtils mobile and ID-card
 * checks; AntiShakeUtils' click interval; and SPUtils storage for each value type. Times relative
 * to now are built from System.currentTimeMillis, so the relative texts hold whenever the test
 * runs.
 */
package com.hospital.common.util

import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun timeUtilsFormatsMeasuresAndCompares() {
        // The default format is dash-separated date, space, then time with colons; it round-trips
        // unchanged.
        val t = TimeUtils.string2Milliseconds("2020-03-08 10:20:30")
        assertEquals("2020-03-08 10:20:30", TimeUtils.milliseconds2String(t))
        // Input in another layout yields -1 rather than an exception.
        assertEquals(-1L, TimeUtils.string2Milliseconds("2020/03/08"))
        assertEquals("00:01:05", TimeUtils.milliseconds2String(65 * 1000L + 16 * 3600 * 1000L, TimeUtils.TIME_SDF))

        val now = System.currentTimeMillis()
        val minute = 60 * 1000L
        // 30 s ago gives "刚刚", minutes and hours are counted, 2 days gives "2天前", and an older
        // time falls back to the plain date.
        assertEquals(listOf("刚刚", "5分钟前", "3小时前", "2天前", "2020-03-08"),
            listOf(now - 30 * 1000, now - 5 * minute, now - 180 * minute, now - 2 * 1440 * minute, t).map { TimeUtils.getTimeDistance(it) })
        // One day back gives "昨天" and an old time gives its date; the simple form gives month and
        // day, or "今天" for now.
        assertEquals(listOf("昨天", "2020-03-08", "03月08日", "今天"), listOf(TimeUtils.getChatTime(now - 1440 * minute),
            TimeUtils.getChatTime(t), TimeUtils.getSimpleChatTime(t), TimeUtils.getSimpleChatTime(now)))
        // A time from today shows only as hours and minutes.
        assertTrue(TimeUtils.getChatTime(now).matches(Regex("\\d\\d:\\d\\d")))

        val lateSameDay = TimeUtils.string2Milliseconds("2020-03-08 23:59:59")
        val nextDay = TimeUtils.string2Milliseconds("2020-03-09 00:00:00")
        val nextYear = TimeUtils.string2Milliseconds("2021-03-08 10:20:30")
        // The last second of the same day counts as the same day, while the next midnight and the
        // same date a year later do not. The next day is still the same year.
        assertEquals(listOf(true, false, false, true, false), listOf(TimeUtils.isSameDay(t, lateSameDay),
            TimeUtils.isSameDay(t, nextDay), TimeUtils.isSameDay(t, nextYear), TimeUtils.isSameYear(t, nextDay), TimeUtils.isSameYear(t, nextYear)))
    }

    @Test
    fun pinYinHeadCharOfChineseLatinAndOtherNames() {
        // A Chinese name gives its first syllable's letter and a Latin one its uppercased first
        // letter; digits and the empty string give '#'.
        assertEquals(listOf('Z', 'L', 'A', '#', '#'), listOf("张三", "李", "alice", "123", "").map { PinYinUtils.getHeadChar(it) })
    }

    @Test
    fun validatorChecksMobileAndIdCard() {
        // A "12" prefix is rejected, and so are 10 digits.
        assertEquals(listOf(true, false, false), listOf("13812345678", "12812345678", "1381234567").map { ValidatorUtils.checkMobile(it) })
        // Eighteen characters with a trailing X, or all digits, pass. The third, whose birth-date
        // digits give month 13, fails, as do 17 characters.
        assertEquals(listOf(true, true, false, false), listOf("11010519491231002X", "110105199003070017", "110105194913310021", "11010519491231002").map { ValidatorUtils.checkIdCard(it) })
    }

    @Test
    fun antiShakeRejectsASecondClickWithinTheInterval() {
        val v = View(app)
        // A first click passes, an immediate second click on the same view is rejected, and
        // another view is not held back by it.
        assertFalse(AntiShakeUtils.isInvalidClick(v))
        assertTrue(AntiShakeUtils.isInvalidClick(v))
        assertFalse(AntiShakeUtils.isInvalidClick(View(app)))
        // After 1001 ms the same view passes again, so the interval is no longer than that.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001))
        assertFalse(AntiShakeUtils.isInvalidClick(v))
    }

    @Test
    fun spUtilsKeepsEachType() {
        SPUtils.putBase(app, "s", "text")
        SPUtils.putBase(app, "i", 5)
        SPUtils.putBase(app, "l", 6L)
        SPUtils.putBase(app, "b", true)
        SPUtils.putStringSet(app, "set", setOf("a", "b"))
        // Reads the "hospital" file directly, showing that SPUtils writes there. A missing int
        // returns the given default, here 7.
        val sp = app.getSharedPreferences("hospital", Context.MODE_PRIVATE)
        assertEquals(listOf<Any?>("text", 5, 7, 6L, true, setOf("a", "b")), listOf(SPUtils.getString(app, "s"), SPUtils.getInt(app, "i"),
            SPUtils.getInt(app, "missing", 7), sp.getLong("l", 0), sp.getBoolean("b", false), SPUtils.getStringSet(app, "set")))
    }
}
