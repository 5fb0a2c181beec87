package com.hospital.common.entry

/**
 * 申请信息
 */
data class HasOneApply(
    val created_at: String,
    val deleted_at: Any,
    val doctor_id: Int,
    val id: Int,
    val msgid: String,
    val order_id: Int,
    val status: Int,
    val updated_at: String
)
