package com.hospital.common.util

import net.sourceforge.pinyin4j.PinyinHelper

object PinYinUtils {
    /** Upper-case initial of the name's first character (its pinyin for Chinese); '#' for anything else. */
    fun getHeadChar(name: String): Char {
        val first = name.firstOrNull() ?: return '#'
        val head = if (first in 'a'..'z' || first in 'A'..'Z') first
        else PinyinHelper.toHanyuPinyinStringArray(first)?.firstOrNull()?.firstOrNull() ?: return '#'
        return head.uppercaseChar()
    }
}
