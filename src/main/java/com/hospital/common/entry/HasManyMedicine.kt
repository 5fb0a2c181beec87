package com.hospital.common.entry

/**
 * 药品信息
 */
data class HasManyMedicine(
    val created_at: String,
    val d_price: Double,
    val deleted_at: Any,
    val id: Int,
    val m_code: String,
    val m_id: Any,
    val m_name: String,
    val m_specs: String,
    val m_unit: String,
    val m_usage: String,
    val num: Int,
    val p_id: Int,
    val p_price: Double,
    val price: Double,
    val updated_at: String
)
