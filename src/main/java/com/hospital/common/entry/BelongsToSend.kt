/*
 * Immutable id and name pair in which only head_pic may be null.
 */
package com.hospital.common.entry

data class BelongsToSend(
    val head_pic: String?,
    val id: Int,
    val name: String
)
