/*
 * Immutable id-and-name pair for a province, with generated equals, hashCode and copy.
 */
package com.hospital.common.entry

data class BelongsToProvince(
    val id: Int,
    val name: String
)
