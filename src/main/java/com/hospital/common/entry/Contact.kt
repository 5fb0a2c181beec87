/*
 * A selectable contact that sorts by first letter, with '#' entries after all letters, then by
 * weight.
 */
package com.hospital.common.entry

data class Contact(val id: Int,
                   val accid: String,
                   var content: String,
                   var image: Any,
                   val weight: Int,
                   val firstLatter: Char,
                   var isChecked: Boolean = false,
                   var isEnable: Boolean = true) :
    Comparable<Contact> {

    /**
     * Letters compare in ascending order, so 'A' against 'B' gives -1 and 'B' against 'A' gives 1.
     */
    override fun compareTo(other: Contact): Int {
        var value = 0
        if (firstLatter == '#') {
            if (other.firstLatter != '#') {
                value = 1
            }
        } else {
            if (other.firstLatter == '#' || other.firstLatter.compareTo(firstLatter) > 0) {
                value = -1
            } else if (other.firstLatter != firstLatter) {
                value = 1
            }
        }
        // A shared letter, or '#' on both sides, falls back to ascending weight: 3 minus 7 gives
        // -4.
        return if (value == 0) {
            weight - other.weight
        } else value
    }
}
