/*
 * Covers three small helpers. HashCodeBuilder's hash follows the appended values and their order
 * and accepts null. ScheduleUtils.formatOffset writes the day count with "day" or "days" into the
 * first slot of the format and fills the rest from its later arguments. Change.Publisher calls
 * onChange on each of its subscribers.
 */
package com.evsafen.android.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class UtilsRulesTest {

    @Test
    fun hashCodeFollowsTheAppendedValuesInOrder() {
        // Builds one hash from the given values, appended in argument order.
        fun hash(vararg values: Any?) = HashCodeBuilder().apply { values.forEach { append(it) } }.getHashCode()
        assertEquals(hash("id", 3, true), hash("id", 3, true))
        assertNotEquals(hash("id", 3, true), hash("id", 3, false))
        assertNotEquals(hash("a", "b"), hash("b", "a"))
        assertEquals(hash(null, 1L), hash(null, 1L))
    }

    @Test
    fun offsetIsWrittenInDaysBeforeTheRest() {
        // With 1 the first %s becomes "1 day" and with 3 it becomes "3 days". The remaining
        // arguments fill the later %s slots in order.
        assertEquals("1 day before.", ScheduleUtils.formatOffset("%s %s", 1, "before."))
        assertEquals("3 days before, at 9:00.", ScheduleUtils.formatOffset("%s %s %s%s", 3, "before, at", "9:00", "."))
    }

    @Test
    fun publisherTellsEverySubscriber() {
        var changes = 0
        val publisher = Change.Publisher()
        // Two separate subscribers, so one changeHappened call must count 2.
        repeat(2) { publisher.subscribe(object : Change.Subscriber { override fun onChange() { changes++ } }) }
        publisher.changeHappened()
        assertEquals(2, changes)
    }
}
