/*
 * Doctor record carrying an id, a name and the two picture strings head_pic and original_head_pic.
 */
package com.hospital.common.entry

data class BelongsToDoctorDetail(
    val head_pic: String,
    val id: Int,
    val name: String,
    val original_head_pic: String
)
