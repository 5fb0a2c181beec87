/*
 * Read-only record of a patient question, with its department, optional user and apply, text,
 * images, status and amounts; data-class equality compares every property.
 */
package com.hospital.common.entry

data class QuestionDetail(
    val belongs_to_department: BelongsToDepartment,
    val belongs_to_user: BelongsToUser?,
    val has_one_apply: HasOneApply?,
    val created_at: String,
    val d_id: Int,
    val deleted_at: Any,
    val id: Int,
    val image_url: List<String>,
    val issue: String,//问题标题
    val issue_detail: String,//问题描述
    val order_status: Int,
    val status: Int,//2: 通过
    val pay_amounts: Double,
    val total_amounts: Double,
    val updated_at: String,
    val user_id: Int
)
