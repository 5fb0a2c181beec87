/*
 * Holds a check report's name, title, file URL, type and id.
 */
package com.hospital.common.entry

data class CheckReport(
    val name: String,
    val title: String,
    val file_url: String,
    val type: Int,
    val id: Int,
)
