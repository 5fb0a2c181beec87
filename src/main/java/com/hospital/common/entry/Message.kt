package com.hospital.common.entry

import com.google.gson.annotations.SerializedName

/**
 * The JSON key class is a hard Kotlin keyword, so it is read into class_2; sender may be null.
 */
data class Message(
    val id: Int,
    @SerializedName("class") val class_2: Int,
    val type: Int,
    val belongs_to_send: BelongsToSend?,
    val content: String,
    val created_at: String
)
