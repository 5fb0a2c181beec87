/*
 * Mutable text label and checked flag; both properties can be reassigned after construction.
 */
package com.hospital.common.entry

data class Category(
    var text:String,
    var isChecked:Boolean
)
