/*
 * Holds a latitude and longitude pair, both kept as strings.
 */
package com.hospital.common.entry.robot

data class QuestionLocation(
    val latitude: String, val longitude: String
)
