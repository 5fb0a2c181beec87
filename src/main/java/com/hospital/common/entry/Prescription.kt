/*
 * Read-only value linking a doctor conversation to its prescription, chat time and counters;
 * equality compares all seven fields.
 */
package com.hospital.common.entry

data class Prescription(
    val belongs_to_doctor: BelongsToDoctor,
    val chat_time: String,//聊天时间
    val doctor_id: Int,
    val has_one_prescription: HasOnePrescription,
    val id: Int,
    val msg_status_count: Int,//未读数
    val order_count: Int//待付款数
)
