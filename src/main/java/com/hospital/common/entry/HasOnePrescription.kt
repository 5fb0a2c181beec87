/*
 * Immutable record of integer d_sign and is_expire fields for an order_id, plus updated_at text.
 */
package com.hospital.common.entry

data class HasOnePrescription(
    val d_sign: Int,
    val id: Int,
    val is_expire: Int,
    val order_id: Int,
    val updated_at: String
)
