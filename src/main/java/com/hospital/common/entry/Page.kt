/*
 * Generic immutable page of T items with counts, page numbers and URLs; next_page_url and
 * prev_page_url are typed Any.
 */
package com.hospital.common.entry

data class Page<T>(
    val data: List<T>,
    val current_page: Int,
    val first_page_url: String,
    val from: Int,
    val last_page: Int,
    val last_page_url: String,
    val next_page_url: Any,
    val path: String,
    val per_page: Int,
    val prev_page_url: Any,
    val to: Int,
    val total: Int
)
