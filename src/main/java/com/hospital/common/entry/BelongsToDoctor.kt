/*
 * Immutable id-and-name pair for a doctor, nested inside both the prescription and the reply
 * records.
 */
package com.hospital.common.entry

data class BelongsToDoctor(
    val id: Int,
    val name: String
)
