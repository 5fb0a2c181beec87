package com.hospital.common.util

object ValidatorUtils {
    private val MOBILE = Regex("^1[3-9]\\d{9}$")

    /** 18 characters: area code, a birth date from 1800 on, sequence, and a digit or X. */
    private val ID_CARD = Regex("^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]$")

    fun checkMobile(mobile: String): Boolean = MOBILE.matches(mobile)

    fun checkIdCard(idCard: String): Boolean = ID_CARD.matches(idCard)
}
