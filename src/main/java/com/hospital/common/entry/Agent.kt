/*
 * Immutable record of an agent's id, name, statuses, head pictures, accid and yx_token.
 */
package com.hospital.common.entry

data class Agent(
    val accid: String,
    val head_pic: String,
    val id: Int,
    val status: Int,
    val cs_status: Int,
    val name: String,
    val original_head_pic: String,
    val yx_token: String
)
