/*
 * Holds one check record with report number, file URL, hospital, diagnosis and a nested title.
 */
package com.hospital.common.entry

data class CheckRecord(
    val desc: String,
    val diagnosis: String,
    val file_url: String,
    val h_id: Int,
    val has_api: Int,
    val his_type: Int,
    val hospital_name: String,
    val name: String,
    val report_no: String,
    val title: CheckTitle,
    val type: Int
)
