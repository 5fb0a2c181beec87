/*
 * Immutable pair of a certify_id string and a url string.
 */
package com.hospital.common.entry

data class CertAuthData(
    val certify_id: String,
    val url: String
)
