package com.hospital.common.entry

/**
 * id is empty when the selector type is 0, so it identifies a parameter only for other types.
 */
data class TagNotify(
    val id: String,//参数编号（selector type 为 0 时为空）
    val tag: Long//标签类型
)
