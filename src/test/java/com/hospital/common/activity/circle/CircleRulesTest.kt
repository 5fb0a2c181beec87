/*
 * Checks the natural ordering that sorted() uses for Conversation and Contact.
 */
package com.hospital.common.activity.circle

import com.hospital.common.entry.Contact
import com.hospital.common.entry.Conversation
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import org.junit.Assert.assertEquals
import org.junit.Test

/** The orders the conversation and contact lists are sorted in. */
class CircleRulesTest {
    @Test
    fun conversationsPinnedFirstThenTheNewestFirst() {
        fun c(id: String, time: Long, weight: Long) = Conversation(id, SessionTypeEnum.P2P, id, "", "", 0, time, true, weight)
        // A weight of -1 puts "pinned" first even though its time is the lowest; among equal
        // weights the larger time comes first.
        assertEquals(listOf("pinned", "new", "old"), listOf(c("old", 1, 0), c("new", 2, 0), c("pinned", 0, -1)).sorted().map { it.id })
        // Equal time and weight compare as 0, whatever the ids.
        assertEquals(0, c("a", 5, 0).compareTo(c("b", 5, 0)))
    }

    @Test
    fun contactsByInitialWithHashLastAndEachLetterLabelBeforeItsNames() {
        fun c(name: String, letter: Char, weight: Int) = Contact(0, name, name, "", weight, letter)
        val sorted = listOf(c("#1", '#', 1), c("Zhao", 'Z', 1), c("Z", 'Z', 0), c("An", 'A', 1)).sorted()
        // 'A' comes before 'Z' and '#' comes last; within 'Z' the weight-0 entry comes before the
        // weight-1 name.
        assertEquals(listOf("An", "Z", "Zhao", "#1"), sorted.map { it.content })
    }
}
