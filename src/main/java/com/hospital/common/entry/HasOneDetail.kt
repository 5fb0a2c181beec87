/*
 * Immutable record holding a doctor id, a friend_image string and its own id.
 */
package com.hospital.common.entry

data class HasOneDetail(
    val doctor_id: Int,
    val friend_image: String,
    val id: Int
)
