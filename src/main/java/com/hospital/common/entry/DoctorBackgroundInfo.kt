/*
 * Immutable doctor profile: id, name, two head-picture strings and nested HasOneDetail.
 */
package com.hospital.common.entry

data class DoctorBackgroundInfo(
    val has_one_detail: HasOneDetail,
    val head_pic: String,
    val id: Int,
    val name: String,
    val original_head_pic: String
)
