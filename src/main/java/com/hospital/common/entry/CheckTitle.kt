/*
 * Pairs a description with diagnosis text for a check record.
 */
package com.hospital.common.entry

data class CheckTitle(
    val desc: String,
    val diagnosis: String
)
