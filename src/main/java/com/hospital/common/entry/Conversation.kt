/*
 * A chat session keyed by id, ordered by ascending weight and then newest time first.
 */
package com.hospital.common.entry

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum

data class Conversation(val id: String,
                   val type: SessionTypeEnum,
                   var title: String,
                   var content: String,
                   var image: String,
                   var unreadCount: Int,
                   var time: Long,
                   var needNotify: Boolean,
                   var weight: Long) : Comparable<Conversation> {


    // Ascending by weight; on equal weight the newer time comes first.
    override fun compareTo(other: Conversation): Int {
        // With equal weights of 5 and times 200 against 100, the result is -1, so the later one
        // sorts first.
        if (if (weight == other.weight) other.time < time else weight < other.weight) {
            return -1
        }
        // Gives 0 only when weight and time both match, and 1 otherwise.
        return if (if (weight == other.weight) other.time == time else other.weight == weight) 0 else 1
    }

    /**
     * Equality and hashing use only id, so sets and maps treat same-id conversations as one.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Conversation
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
