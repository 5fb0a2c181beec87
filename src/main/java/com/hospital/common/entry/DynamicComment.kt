/*
 * Holds one comment with its doctor record and a nullable reply record; deleted_at is typed Any.
 */
package com.hospital.common.entry

data class DynamicComment(
    val belongs_to_doctor: BelongsToDoctor,
    val belongs_to_reply: BelongsToReply?,
    val c_id: Int,
    val content: String,
    val created_at: String,
    val deleted_at: Any,
    val id: Int,
    val p_id: Int,
    val u_id: Int,
    val updated_at: String
)
