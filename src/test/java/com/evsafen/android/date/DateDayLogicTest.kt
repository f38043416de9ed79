/*
 * Checks the day arithmetic of MlDate and MlTime across month, year and leap-year ends, and the
 * null handling of the comparison helpers. Every date is built through d, whose default year 2024
 * is a leap year. Tests of today, yesterday and tomorrow set nowProvider on the instance, so the
 * result does not depend on the real clock.
 */
package com.evsafen.android.date

import com.evsafen.android.date.MlDate.Month.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Day arithmetic of MlDate/MlTime and the null-aware helpers in DateUtils.kt. */
class DateDayLogicTest {
    /**
     * 2024 being a leap year is what gives February 29 days in these tests unless another year is
     * passed.
     */
    private fun d(day: Int, month: MlDate.Month, year: Int = 2024) = MlDate(day, month, year)

    @Test
    fun shiftingCrossesMonthAndYearEnds() {
        assertEquals(d(1, MARCH), d(29, FEBRUARY).shiftDay(1))
        assertEquals(d(29, FEBRUARY), d(1, MARCH).shiftDay(-1))
        assertEquals(d(1, JANUARY, 2025), d(31, DECEMBER).shiftDay(1))
        // 31 January plus one month has no 31 February, so the expected day is clamped to the
        // month's last, 29.
        assertEquals(d(29, FEBRUARY), d(31, JANUARY).shiftMonth(1))
    }

    @Test
    fun lastMonthDayKnowsLeapYears() {
        assertEquals(d(29, FEBRUARY), d(10, FEBRUARY).toLastMonthDay())
        assertEquals(d(28, FEBRUARY, 2023), d(1, FEBRUARY, 2023).toLastMonthDay())
        assertEquals(d(31, DECEMBER), d(31, DECEMBER).toLastMonthDay())
    }

    @Test
    fun weekStartDependsOnTheSetting() {
        // 3 January 2024 was a Wednesday
        assertEquals(d(1, JANUARY), d(3, JANUARY).getCurrentWeekStart(false))
        // With true the week starts on Sunday, so Wednesday 3 January reaches back over the year
        // end.
        assertEquals(d(31, DECEMBER, 2023), d(3, JANUARY).getCurrentWeekStart(true))
        // 7 January 2024 was a Sunday: its Monday-start week began on 1 January
        assertEquals(d(1, JANUARY), d(7, JANUARY).getCurrentWeekStart(false))
    }

    @Test
    fun todayYesterdayTomorrowFollowTheClock() {
        val date = d(10, MAY)
        // nowProvider replaces the clock for this instance only.
        date.nowProvider = { d(10, MAY).klockDate }
        assertTrue(date.isToday())
        date.nowProvider = { d(11, MAY).klockDate }
        assertTrue(date.isYesterday())
        assertFalse(date.isToday())
        date.nowProvider = { d(9, MAY).klockDate }
        assertTrue(date.isTomorrow())
        // 10 May is one day after the 9 May "now", inside the seven days; from 2 May it is eight
        // days away, outside.
        assertTrue(date.inNearest7Days)
        date.nowProvider = { d(2, MAY).klockDate }
        assertFalse(date.inNearest7Days)
    }

    @Test
    fun nullDatesSortFirst() {
        // Null counts as earlier than any date.
        assertEquals(0, compare(null, null))
        assertEquals(-1, compare(null, d(1, JANUARY)))
        assertEquals(1, compare(d(1, JANUARY), null))
        assertTrue(compare(d(1, JANUARY), d(2, JANUARY)) < 0)
    }

    @Test
    fun maxDateIgnoresNulls() {
        assertNull(maxDate(null, null))
        assertEquals(d(5, JANUARY), maxDate(null, d(5, JANUARY)))
        assertEquals(d(5, JANUARY), maxDate(d(5, JANUARY), null))
        assertEquals(d(6, JANUARY), maxDate(d(6, JANUARY), d(5, JANUARY)))
    }

    @Test
    fun daysDifferenceIsWholeDaysEitherWay() {
        assertEquals(3L, daysDifference(d(1, JANUARY), d(4, JANUARY)))
        // The order of the arguments does not change the sign.
        assertEquals(3L, daysDifference(d(4, JANUARY), d(1, JANUARY)))
        // 2024 has 366 days, so the same day one year on is 366 days away.
        assertEquals(366L, daysDifference(d(1, JANUARY), d(1, JANUARY, 2025)))
    }

    @Test
    fun timeOfDayCountsMinutesAndMillis() {
        // 14 × 60 + 30 = 870 minutes; times 60000 gives the milliseconds.
        assertEquals(870, MlTime(14, 30).minutesFromDayStart)
        assertEquals(870 * 60000L, MlTime(14, 30).millisFromDayStart)
        // A date without a time stamps at its day start, so adding the time's milliseconds gives
        // the same value.
        assertEquals(MlDateTime(d(1, JANUARY)).timeStamp + 870 * 60000L,
            MlDateTime(d(1, JANUARY), MlTime(14, 30)).timeStamp)
    }
}
