package com.hospital.common.entry

/**
 * 记录信息
 */
data class HasManyRecord(
    val doctor_id: Int,
    val id: Int,
    val time: Int,
    val type: Int
)
