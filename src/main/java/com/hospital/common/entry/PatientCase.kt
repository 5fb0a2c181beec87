/*
 * Holds one case record as an immutable value whose equality, hashing and copy are built from all
 * of its constructor properties.
 */
package com.hospital.common.entry

/**
 * No property is nullable, so every value must be supplied; ddfx and tt are typed Any and need a
 * runtime type check before use.
 */
data class PatientCase(
    val birthday: String,
    val blh: Int,
    val bmi: String,
    val category_desc: String,
    val created_by_datetime: String,
    val created_by_name: String,
    val date: String,
    val ddfx: Any,
    val defunct_ind: String,
    val file_content: String,
    val file_name: String,
    val file_no: String,
    val file_type: String,
    val hx: String,
    val id: Int,
    val jws: String,
    val last_updated_by_name: String,
    val last_updated_datetime: String,
    val mb: String,
    val name: String,
    val sex: String,
    val sg: String,
    val tt: Any,
    val tw: String,
    val tz: String,
    val upload_file_ind: String,
    val vistit_no: Int,
    val xbs: String,
    val xy: String,
    val xybhd: String,
    val zs: String
)
