/*
 * Immutable pair of an integer file_type code and its file_url.
 */
package com.hospital.common.entry

data class CheckDetail(
    val file_type: Int,
    val file_url: String
)
