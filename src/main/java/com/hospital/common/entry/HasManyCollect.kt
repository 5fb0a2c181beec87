/*
 * Pairs a collect record's id, c_id and u_id with the doctor's details.
 */
package com.hospital.common.entry

data class HasManyCollect(
    val belongs_doctor: BelongsToDoctorDetail,
    val c_id: Int,
    val id: Int,
    val u_id: Int
)
