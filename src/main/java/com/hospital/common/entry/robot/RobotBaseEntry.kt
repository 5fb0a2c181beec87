/*
 * Generic envelope holding a code, a message and a typed result.
 */
package com.hospital.common.entry.robot

data class RobotBaseEntry<out T>(
    val code: Int,
    val msg: String,
    val result: T
)
