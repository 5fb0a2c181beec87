/*
 * Immutable city record of an integer id and a name, compared by value.
 */
package com.hospital.common.entry

data class BelongsToCity(val id: Int, val name: String)
