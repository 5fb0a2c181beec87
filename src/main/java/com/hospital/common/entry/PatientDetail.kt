/*
 * Immutable profile record; sex is an Int here, unlike the String in PatientCase.
 */
package com.hospital.common.entry

data class PatientDetail(
    val birthday: String,
    val head_pic: String,
    val id: Int,
    val mobile: String,
    val name: String,
    val sex: Int
)
