/*
 * Immutable doctor contact record pairing id, name and pictures with accid.
 */
package com.hospital.common.entry

data class DoctorContact(
    val accid: String,
    val head_pic: String,
    val id: Int,
    val name: String,
    val original_head_pic: String
)
