/*
 * Models one post by a doctor, with its text, image strings and timestamps, plus mutable collect
 * and comment lists and UI expand flags.
 */
package com.hospital.common.entry

/**
 * Both lists may be null, the counts are separate mutable fields, and both expand flags start
 * false.
 */
data class DynamicDetail(
    val belongs_to_doctor: BelongsToDoctorDetail?,
    val content: String,
    val created_at: String,
    val doctor_id: Int,
    val full_image: List<String>,
    var has_many_collect: MutableList<HasManyCollect>?,
    var has_many_comment: MutableList<DynamicComment>?,
    val id: Int,
    var is_collect: Int,
    var has_many_comment_count: Int,
    var has_many_collect_count:Int,
    val updated_at: String,
    val full_trumb_image: String,
    var isCommentExpand: Boolean = false,  // 评论的展开状态
    var isApprovalExpand: Boolean = false  // 点赞的展开状态
)
