/*
 * Immutable id-and-name pair for a department, with generated equals, hashCode and copy.
 */
package com.hospital.common.entry

data class BelongsToDepartment(
    val id: Int,
    val name: String
)
