/*
 * Groups a list of InspectionItem rows and an InspectionTitle with name, hospital_name, report_no
 * and integer h_id, has_api, his_type and type fields.
 */
package com.hospital.common.entry

data class InspectionRecord(
    val h_id: Int,
    val has_api: Int,
    val his_type: Int,
    val hospital_name: String,
    val item: List<InspectionItem>,
    val item_title: InspectionTitle,
    val name: String,
    val report_no: String,
    val type: Int
)
