/*
 * Holds the two strings a file upload returns: url and full_url.
 */
package com.hospital.common.entry

data class UploadFile(val url: String, val full_url: String)
