/*
 * Holds one selectable entry: a display name, a drawable resource and an id.
 */
package com.hospital.common.activity.chat

data class Selection(val name: String,val imageRes:Int, val id: Int)
