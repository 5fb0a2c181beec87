/*
 * Reply record holding its own id, a u_id and a nested BelongsToDoctor.
 */
package com.hospital.common.entry

data class BelongsToReply(
    val belongs_to_doctor: BelongsToDoctor,
    val id: Int,
    val u_id: Int
)
