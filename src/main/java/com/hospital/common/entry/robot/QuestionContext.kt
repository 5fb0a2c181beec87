/*
 * Holds optional question context; every field defaults to null when omitted.
 */
package com.hospital.common.entry.robot

data class QuestionContext(val ip: String? = null,
                           val location: QuestionLocation? = null,
                           val reference_time: Long? = null,
                           val timezone: String? = null
)
