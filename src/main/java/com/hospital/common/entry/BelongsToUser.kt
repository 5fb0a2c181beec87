/*
 * Immutable id, name, integer sex code and a non-null head_pic string.
 */
package com.hospital.common.entry

data class BelongsToUser(
    val id: Int,
    val name: String,
    val sex: Int,
    val head_pic: String
)
