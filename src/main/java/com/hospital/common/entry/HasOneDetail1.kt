/*
 * Immutable record tying a doctor id to ca_openid, ca_openid_status, can_ca and two parallel-named
 * license picture string lists.
 */
package com.hospital.common.entry

data class HasOneDetail1(
    val ca_openid: String,
    val ca_openid_status: Int,
    val can_ca: Int,
    val doctor_id: Int,
    val id: Int,
    val license_pic: List<String>,
    val license_pic_url: List<String>
)
