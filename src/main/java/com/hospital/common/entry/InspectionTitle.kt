/*
 * Immutable record of one result: name, value, unit, flag and range, all strings.
 */
package com.hospital.common.entry

data class InspectionTitle(
    val range_info: String,
    val result_flag: String,
    val result_name: String,
    val result_value: String,
    val unit: String
)
