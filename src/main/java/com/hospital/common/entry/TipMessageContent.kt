package com.hospital.common.entry

/** The JSON content of a tip message; the app reads only its data. */
data class TipMessageContent<T>(val data: T)
