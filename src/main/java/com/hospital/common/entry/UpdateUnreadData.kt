package com.hospital.common.entry

/** Posted as Msg(12) when a chat's messages are read: the other party, the record id and the chat type. */
data class UpdateUnreadData(val to_id: Int, val id: String, val type: Int)
