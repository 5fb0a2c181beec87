/*
 * Immutable value with content, created/updated timestamp strings, an untyped deleted_at, four
 * integer ids and a nested BelongsToDoctor.
 */
package com.hospital.common.entry

data class BelongsToReplyDetail(
    val belongs_to_doctor: BelongsToDoctor,
    val c_id: Int,
    val content: String,
    val created_at: String,
    val deleted_at: Any,
    val id: Int,
    val p_id: Int,
    val u_id: Int,
    val updated_at: String
)
