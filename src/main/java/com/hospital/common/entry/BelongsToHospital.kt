/*
 * Immutable id-and-name pair for a hospital, compared by value as a data class.
 */
package com.hospital.common.entry

data class BelongsToHospital(
    val id: Int,
    val name: String
)
