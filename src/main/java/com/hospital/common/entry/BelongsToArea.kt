/*
 * Immutable id and name pair for an area, compared by value.
 */
package com.hospital.common.entry

data class BelongsToArea(
    val id: Int,
    val name: String
)
