/*
 * Immutable order record holding integer ids and status codes, a Double pay amount, String
 * timestamps, and nested prescription and store objects; as a data class it compares and copies by
 * all twenty fields.
 */
package com.hospital.common.entry

/**
 * belongs_to_addr, deleted_at and pay_time are non-null Any, so reading their contents requires a
 * cast.
 */
data class Data(
    val addr_id: Int,
    val belongs_to_addr: Any,
    val belongs_to_prescription: BelongsToPrescription,
    val belongs_to_store: BelongsToStore,
    val created_at: String,
    val deleted_at: Any,
    val gsp_status: Int,
    val id: Int,
    val method_pay: Int,
    val order_number: String,
    val order_status: Int,
    val p_id: Int,
    val pay_amount: Double,
    val pay_status: Int,
    val pay_time: Any,
    val store_id: Int,
    val trans_status: Int,
    val type: Int,
    val updated_at: String,
    val user_id: Int
)
