/*
 * Generic response envelope holding a numeric code, status text, message and typed payload.
 */
package com.hospital.common.http

data class BaseEntry<T>(val code: Int, val status: String, val message: String, val data: T)
