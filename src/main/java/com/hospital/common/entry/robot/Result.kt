/*
 * Pairs a text value with its type string, both required.
 */
package com.hospital.common.entry.robot

data class Result(
    val text: String, val type: String
)
