/*
 * Immutable record of address, name and province, city and area ids, with each region also held as
 * its own nested object.
 */
package com.hospital.common.entry

data class BelongsToStore(
    val address: String,
    val area_id: Int,
    val belongs_to_area: BelongsToArea,
    val belongs_to_city: BelongsToCity,
    val belongs_to_province: BelongsToProvince,
    val city_id: Int,
    val id: Int,
    val name: String,
    val province_id: Int
)
