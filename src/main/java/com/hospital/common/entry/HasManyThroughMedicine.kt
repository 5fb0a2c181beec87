package com.hospital.common.entry

/**
 * 药品信息
 */
data class HasManyThroughMedicine(
    val cate_id: Int,
    val cate_name: String,
    val code: String,
    val d_price: String,
    val laravel_through_key: Int,
    val m_usage: String,
    val name: String,
    val specs: String,
    val unit: String,
    val p_id: Int,
    val p_name: String,
    val p_num: Int,
    val price: Double
)
