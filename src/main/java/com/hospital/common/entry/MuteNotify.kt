/*
 * Immutable pairing of a string id with an isMute flag; equality compares both.
 */
package com.hospital.common.entry

data class MuteNotify(val id: String,val isMute:Boolean)
