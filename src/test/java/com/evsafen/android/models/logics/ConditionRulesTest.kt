/*
 * Covers the Condition types. ConditionParser turns them into JSON and back, isActive tells
 * whether a date-time falls inside a condition, and activationIntervals lists the periods in which
 * a condition holds. toJson and fromJson carry only the condition body, so the inverted flag,
 * description and id are passed back as arguments. toFullJson and fromFullJson also carry those
 * fields, for nested conditions too. The fixtures are built on Wednesday 3 January 2024, so
 * weekday cases fall on a known day.
 */
package com.evsafen.android.models.logics

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.date.MlTime
import com.evsafen.android.reminders.interval.MlInterval
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** How a context's condition is stored (ConditionParser) and when it counts as active (ConditionActivityChecker). */
class ConditionRulesTest {
    /**
     * Only the time varies; the date stays Wednesday 3 January 2024.
     */
    private fun at(h: Int, m: Int) = MlDateTime(MlDate(3, MlDate.Month.JANUARY, 2024), MlTime(h, m)) // a Wednesday

    private val evenings = Condition.TimeRange(MlTime(18, 0), MlTime(22, 0))
    /**
     * The start is after the end, so this range runs from 22:00 past midnight to 06:00.
     */
    private val nights = Condition.TimeRange(MlTime(22, 0), MlTime(6, 0))
    /**
     * Only the Saturday and Sunday flags are named.
     */
    private val weekend = Condition.DayOfTheWeek(sunday = true, saturday = true)

    @Test
    fun storedConditionsReadBackTheSame() {
        listOf(evenings, nights, weekend, Condition.EveryN(30)).forEach {
            // Reading back needs the inverted flag, description and id from the original, because
            // toJson does not write them.
            assertEquals(it, ConditionParser.fromJson(ConditionParser.toJson(it), it.inverted, it.description, it.id))
        }
        val compound = Condition.Compound(Condition.Compound.Operation.AND, listOf(evenings, weekend),
            inverted = true, description = "weekend evenings")
        val back = ConditionParser.fromFullJson(ConditionParser.toFullJson(compound)) as Condition.Compound
        assertEquals(compound, back)
        assertEquals(compound.id, back.id)
        // Nested conditions keep their own ids and their order.
        assertEquals(listOf(evenings.id, weekend.id), back.nestedConditions.map { it.id })
        assertEquals("weekend evenings", back.description)
    }

    @Test
    fun unreadableJsonGivesNoCondition() {
        assertNull(ConditionParser.fromJson(null))
        // A timeRange object with no fields gives null instead of a condition; so does full JSON
        // that has only the inverted flag, id and description and no condition body.
        assertNull(ConditionParser.fromJson("{\"timeRange\":{}}"))
        assertNull(ConditionParser.fromFullJson("{\"inverted\":false,\"id\":\"x\",\"description\":\"\"}"))
    }

    @Test
    fun timeRangeIncludesItsEndsAndMayWrapMidnight() {
        // Both ends are inside: 18:00 and 22:00 count, while 22:01 is one minute past the end.
        assertTrue(evenings.isActive(at(18, 0)))
        assertTrue(evenings.isActive(at(22, 0)))
        assertFalse(evenings.isActive(at(22, 1)))
        assertTrue(nights.isActive(at(23, 30)))
        assertTrue(nights.isActive(at(5, 0)))
        assertFalse(nights.isActive(at(12, 0)))
    }

    @Test
    fun invertedFlipsTheResult() {
        val notEvenings = evenings.copy(inverted = true)
        assertFalse(notEvenings.isActive(at(19, 0)))
        assertTrue(notEvenings.isActive(at(9, 0)))
        // A null condition counts as inactive.
        assertFalse((null as Condition?).isActive(at(9, 0)))
    }

    @Test
    fun dayOfTheWeekChecksTheDate() {
        assertFalse(weekend.isActive(at(12, 0)))
        // 6 January 2024 is a Saturday.
        assertTrue(weekend.isActive(MlDateTime(MlDate(6, MlDate.Month.JANUARY, 2024), MlTime(12, 0))))
    }

    @Test
    fun everyNAlternatesWholeBlocks() {
        val every30 = Condition.EveryN(30)
        // EveryN(30) alternates blocks of 30 000 timestamp units. Block 0 (up to 29 999) is
        // active, block 1 (from 30 000) is inactive, and block 2 (from 60 000) is active again.
        assertTrue(isActiveStraight(every30, MlDateTime(29_999L)))
        assertFalse(isActiveStraight(every30, MlDateTime(30_000L)))
        assertTrue(isActiveStraight(every30, MlDateTime(60_000L)))
    }

    @Test
    fun compoundCombinesItsParts() {
        val and = Condition.Compound(Condition.Compound.Operation.AND, listOf(evenings, weekend))
        val or = Condition.Compound(Condition.Compound.Operation.OR, listOf(evenings, weekend))
        val saturdayEvening = MlDateTime(MlDate(6, MlDate.Month.JANUARY, 2024), MlTime(19, 0))
        assertTrue(and.isActive(saturdayEvening))
        assertFalse(and.isActive(at(19, 0)))
        assertTrue(or.isActive(at(19, 0)))
        assertFalse(or.isActive(at(9, 0)))
        // An OR with no parts is never active.
        assertFalse(Condition.Compound(Condition.Compound.Operation.OR, emptyList()).isActive(at(19, 0)))
    }

    @Test
    fun timeRangeActivationRepeatsDaily() {
        val from = at(20, 0)
        // At 20:00 the evening range is already running, so the first interval starts at 18:00
        // today, before `from`, and ends 4 hours later at 22:00.
        val start = MlDateTime(MlDate(3, MlDate.Month.JANUARY, 2024), MlTime(18, 0)).timeStamp
        val end = start + 4 * 3_600_000L
        val intervals = evenings.activationIntervals(from, null).takeWhileIndexed { i, _ -> i < 2 }
        // Each following interval is 86 400 000 ms, one day, later.
        assertEquals(listOf(MlInterval.Closed(start, end), MlInterval.Closed(start + 86_400_000L, end + 86_400_000L)), intervals)
        // after the range has ended today, the next one is tomorrow's
        assertEquals(MlInterval.Closed(start + 86_400_000L, end + 86_400_000L),
            evenings.activationIntervals(at(23, 0), null).peek())
        // a range over midnight lasts until its end on the next day
        val night = at(22, 0).timeStamp
        // From 23:30 the current night range is the one that started at 22:00 today. 22:00 plus 8
        // hours ends it at 06:00 the next morning.
        assertEquals(MlInterval.Closed(night, night + 8 * 3_600_000L), nights.activationIntervals(at(23, 30), null).peek())
    }
}
