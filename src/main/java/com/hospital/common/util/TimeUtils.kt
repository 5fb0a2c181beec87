package com.hospital.common.util

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object TimeUtils {
    /** The server's date-time form, also the default display form. */
    private val DEFAULT_SDF = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    /** Time of day in GMT+8, where epoch + 16 h reads 00:00:00 (a call's elapsed time). */
    val TIME_SDF = SimpleDateFormat("HH:mm:ss", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("GMT+8") }

    fun milliseconds2String(milliseconds: Long, format: DateFormat = DEFAULT_SDF): String = format.format(milliseconds)

    /** -1 when the text is not in the server's form. */
    fun string2Milliseconds(time: String): Long = try {
        DEFAULT_SDF.parse(time)!!.time
    } catch (e: ParseException) {
        -1
    }

    /** How long ago: 刚刚, N分钟前, N小时前, N天前 within a month, else the date. */
    fun getTimeDistance(milliseconds: Long): String {
        val minutes = (System.currentTimeMillis() - milliseconds) / 60000
        return when {
            minutes < 1 -> "刚刚"
            minutes < 60 -> "${minutes}分钟前"
            minutes < 60 * 24 -> "${minutes / 60}小时前"
            minutes < 60 * 24 * 30 -> "${minutes / 60 / 24}天前"
            else -> milliseconds2String(milliseconds, SimpleDateFormat("yyyy-MM-dd", Locale.CHINA))
        }
    }

    /** A chat list's time: HH:mm today, 昨天, MM-dd this year, else yyyy-MM-dd. */
    fun getChatTime(milliseconds: Long): String {
        val now = System.currentTimeMillis()
        val pattern = when {
            isSameDay(milliseconds, now) -> "HH:mm"
            isSameDay(milliseconds, now - 24 * 3600 * 1000) -> return "昨天"
            isSameYear(milliseconds, now) -> "MM-dd"
            else -> "yyyy-MM-dd"
        }
        return milliseconds2String(milliseconds, SimpleDateFormat(pattern, Locale.CHINA))
    }

    /** 今天, or the month and day, e.g. 03月08日. */
    fun getSimpleChatTime(milliseconds: Long): String =
        if (isSameDay(milliseconds, System.currentTimeMillis())) "今天"
        else milliseconds2String(milliseconds, SimpleDateFormat("MM月dd日", Locale.CHINA))

    fun getCurYear(): Int = Calendar.getInstance().get(Calendar.YEAR)

    fun isSameYear(a: Long, b: Long): Boolean = calendar(a).get(Calendar.YEAR) == calendar(b).get(Calendar.YEAR)

    fun isSameDay(a: Long, b: Long): Boolean =
        isSameYear(a, b) && calendar(a).get(Calendar.DAY_OF_YEAR) == calendar(b).get(Calendar.DAY_OF_YEAR)

    private fun calendar(milliseconds: Long) = Calendar.getInstance().apply { timeInMillis = milliseconds }
}
