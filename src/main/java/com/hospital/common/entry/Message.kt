package com.hospital.common.entry

/**
 * Backticks are required because class is a hard Kotlin keyword; sender may be null.
 */
data class Message(
    val id: Int,
    val `class`: Int,
    val type: Int,
    val belongs_to_send: BelongsToSend?,
    val content: String,
    val created_at: String
)
