/*
 * Immutable record pairing an id with name and degree strings; data-class equality compares all
 * three.
 */
package com.hospital.common.entry

data class HasOneTitles(
    val degree: String,
    val id: Int,
    val name: String
)
