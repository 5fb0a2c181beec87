/*
 * Holds one doctor's profile as an immutable data class, including ids, contact details,
 * per-channel prices and nested related records; the generated equals, hashCode and copy cover
 * every constructor property.
 */
package com.hospital.common.entry

/**
 * Only mobile, id_card, msspid and has_one_detail may be null, and the prices are Strings while
 * balance is a Double.
 */
data class DoctorInfo(
    val area_id: Int,
    val audio_param: Int,
    val audio_price: String,
    val balance: Double,
    val belongs_to_department: BelongsToDepartment,
    val belongs_to_hospital: BelongsToHospital,
    val city_id: Int,
    val d_id: Int,
    val email: String,
    val good_at: String,
    val h_id: Int,
    val has_many_msg_count: Int,
    val has_one_titles: HasOneTitles,
    val head_pic: String,
    val id: Int,
    val intro: String,
    val min_price: String,
    val mobile: String?,
    val name: String,
    val province_id: Int,
    val sex: Int,
    val status: Int,
    val t_id: Int,
    val text_param: Int,
    val text_price: String,
    val updated_at: String,
    val video_param: Int,
    val video_price: String,
    val id_card: String?,
    val msspid: String?,
    val has_one_detail: HasOneDetail1?
)
