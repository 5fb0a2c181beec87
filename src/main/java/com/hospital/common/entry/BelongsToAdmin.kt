/*
 * Immutable id and name pair for an admin, compared by value.
 */
package com.hospital.common.entry

data class BelongsToAdmin(
    val id: Int,
    val name: String
)
