/*
 * Immutable prescription record that nests a BelongsToAdmin, a BelongsToDoctor and a list of
 * HasManyMedicine alongside patient fields.
 */
package com.hospital.common.entry

/**
 * doctor_id is held apart from the nested belongs_to_doctor, so both can be read.
 */
data class BelongsToPrescription(
    val age: Int,
    val belongs_to_admin: BelongsToAdmin,
    val belongs_to_doctor: BelongsToDoctor,
    val has_many_medicine: List<HasManyMedicine>,
    val d_advice: String,
    val d_sign_uid: Int,
    val doctor_id: Int,
    val hos_number: String,
    val id: Int,
    val illness: String,
    val is_pregnant: Int,
    val name: String,
    val sex: Int,
    val user_id: Int
)
