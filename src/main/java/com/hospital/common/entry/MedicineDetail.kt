/*
 * Immutable pairing of a Data value with its qrcode string, neither nullable.
 */
package com.hospital.common.entry

data class MedicineDetail(
    val `data`: Data,
    val qrcode: String
)
