/*
 * Checks how a scripted conversation matches inputs: a command name plus a parameter list, where
 * IGNORE stands for any value. A matching tryTake runs the conversation's outputs in order on the
 * given state, and an Input survives a trip through JSON.
 */
package com.stripe.core.bbpos.emulator.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    @Test
    fun tryTakeRunsOutputsOnlyOnAMatchingInput() {
        val conversation = Conversation<String, MutableList<String>>(
            Input("readCard", listOf("swipe", IGNORE)),
            listOf({ it.add("first") }, { it.add("second") })
        )
        val ran = mutableListOf<String>()

        // Another parameter value or another command name refuses the input and runs no output.
        assertFalse(conversation.tryTake(Input("readCard", listOf("tap", "10")), ran))
        assertFalse(conversation.tryTake(Input("cancel", listOf("swipe", "10")), ran))
        assertTrue(ran.isEmpty())
        assertTrue(conversation.tryTake(Input("readCard", listOf("swipe", "10")), ran))
        // IGNORE matches on either side, so an input holding IGNORE where "swipe" is expected
        // still matches.
        assertTrue(conversation.tryTake(Input("readCard", listOf(IGNORE, "20")), ran))
        assertEquals(listOf("first", "second", "first", "second"), ran)
    }

    @Test
    fun paramListsOfOtherLengthsNeverMatch() {
        val input = Input("readCard", listOf(IGNORE))

        assertFalse(input.matches(Input("readCard", listOf(IGNORE, IGNORE))))
        assertFalse(input.matches(Input("readCard", emptyList())))
    }

    @Test
    fun inputGoesToJsonAndBack() {
        val input = Input("readCard", listOf("swipe", IGNORE))

        // Going through the JSON text checks that the string form parses back, not just the live
        // object.
        val json = JSONObject(input.inputToJson().toString())

        assertEquals(input, inputFromJSon(json))
    }
}
