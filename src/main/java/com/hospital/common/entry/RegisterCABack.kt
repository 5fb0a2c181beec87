/*
 * Read-only value holding three non-null strings: AUTH_CODE, QR_CODE and USER_MSSPID.
 */
package com.hospital.common.entry

data class RegisterCABack(
    val AUTH_CODE: String,
    val QR_CODE: String,
    val USER_MSSPID: String
)
