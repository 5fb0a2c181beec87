/*
 * Immutable row for one result: its name, value, unit, result_flag and range_info, all plain
 * strings.
 */
package com.hospital.common.entry

data class InspectionItem(
    val range_info: String,
    val result_flag: String,
    val result_name: String,
    val result_value: String,
    val unit: String
)
