/*
 * Holds returned text, intents, processing milliseconds and a message id.
 */
package com.hospital.common.entry.robot

data class RobotResult(
    val _text: String,
    val intents: List<Intent>,
    val meta_process_milliseconds: Int,
    val msg_id: String
)
