package com.hospital.common.entry

/**
 * Prices are kept as strings, not numbers. Only ask_status may be null. As a data class, equality
 * compares every field, including the whole record list.
 */
data class DoctorDetail(
    val area_id: Int,//地区ID
    val audio_param: Int,
    val audio_price: String,//音频价格
    val belongs_to_department: BelongsToDepartment,//所属科室
    val belongs_to_hospital: BelongsToHospital,//所属医院
    val city_id: Int,//城市ID
    val d_id: Int,//科室ID
    val email: String,//邮箱
    val good_at: String,//擅长
    val job_title: String,
    val h_id: Int,//医院ID
    val has_many_record: List<HasManyRecord>,//问诊记录
    val head_pic: String,//头像
    val id: Int,//ID
    val intro: String,//简介
    val min_price: String,//最小价格
    val mobile: String,//手机号
    val name: String,//姓名
    val province_id: Int,//省份ID
    val sex: Int,//性别
    val t_id: Int,
    val text_param: Int,
    val text_price: String,//文字价格
    val updated_at: String,
    val video_param: Int,
    val video_price: String,//视频价格
    val ask_status: Int?,
)
