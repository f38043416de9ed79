/*
 * Covers the repeat-template language through RTParser. A template has four space-separated blocks
 * (time, weekdays, days, months) and is parsed into a model whose checkDate decides whether a date
 * matches, given the date the repeat starts from. The blocks used here are * for any, comma lists,
 * E: for excluded weekdays, L for the last day of the month, F for the first day, and N:k for
 * every k days or months counted from the start. The later tests map block combinations to a Mode
 * and require toTemplate(toModel(t)) to return t unchanged.
 */
package com.evsafen.android.models.logics.repeat

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDate.Month.*
import com.evsafen.android.models.logics.repeat.model.Mode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which dates a repeat template ("time weekdays days months") falls on, and how it reads back. */
class RepeatTemplateRulesTest {
    /**
     * The default year 2024 is a leap year, so 29 February exists.
     */
    private fun d(day: Int, month: MlDate.Month, year: Int = 2024) = MlDate(day, month, year)

    /**
     * Parses the template once and returns a predicate over dates, with the start date fixed.
     */
    private fun matches(template: String, start: MlDate) =
        RTParser.toModel(template).let { model -> { date: MlDate -> model.checkDate(date, start) } }

    @Test
    fun eachWeekdaysMatchOnlyTheFlaggedDays() {
        // 2 = Monday, 4 = Wednesday (1 = Sunday); 1 January 2024 was a Monday
        val on = matches("* 2,4 * *", d(1, JANUARY))
        assertTrue(on(d(1, JANUARY)))
        assertTrue(on(d(3, JANUARY)))
        assertFalse(on(d(2, JANUARY)))
        assertFalse(on(d(7, JANUARY)))
    }

    @Test
    fun excludedWeekdaysMatchEveryOtherDay() {
        // E:1,7 excludes Sunday (1) and Saturday (7), so every weekday from Monday to Friday
        // matches.
        val on = matches("* E:1,7 * *", d(1, JANUARY))
        assertTrue(on(d(5, JANUARY)))   // Friday
        assertFalse(on(d(6, JANUARY)))  // Saturday
        assertFalse(on(d(7, JANUARY)))  // Sunday
    }

    @Test
    fun lastDayOfTheMonthFollowsTheMonthLength() {
        // L follows the month length: 29 February in leap 2024, 28 February in 2025, 30 April.
        val on = matches("* * L *", d(1, JANUARY))
        assertTrue(on(d(29, FEBRUARY)))
        assertFalse(on(d(28, FEBRUARY)))
        assertTrue(on(d(30, APRIL)))
        assertTrue(on(d(28, FEBRUARY, 2025)))
    }

    @Test
    fun everyNDaysCountsFromTheStartingDate() {
        // Counting from 1 January: days 1, 4, 7 and so on match; 31 January is 30 days on (30 = 3
        // × 10), and 1 February is 31 days on, which is not a multiple of 3.
        val on = matches("* * N:3 *", d(1, JANUARY))
        assertTrue(on(d(1, JANUARY)))
        assertTrue(on(d(4, JANUARY)))
        assertFalse(on(d(5, JANUARY)))
        assertTrue(on(d(31, JANUARY)))  // 30 days later
        assertFalse(on(d(1, FEBRUARY)))
    }

    @Test
    fun nothingMatchesBeforeTheStartingDate() {
        val on = matches("* * * *", d(10, JANUARY))
        assertFalse(on(d(9, JANUARY)))
        assertTrue(on(d(10, JANUARY)))
        // A date that would fit the 3-day step if counted backwards still does not match when it
        // falls before the start.
        assertFalse(matches("* * N:3 *", d(10, JANUARY))(d(7, JANUARY)))
    }

    @Test
    fun everyNMonthsCountsMonthsFromTheStartingMonth() {
        // Counted from January, every second month (March, May and so on) matches, on its first
        // day only. January 2025 is 12 months on, which is even, so it matches.
        val on = matches("* * F N:2", d(15, JANUARY))
        assertFalse(on(d(1, FEBRUARY)))
        assertTrue(on(d(1, MARCH)))
        assertFalse(on(d(2, MARCH)))
        assertTrue(on(d(1, JANUARY, 2025)))
    }

    @Test
    fun yearlyAndSpecificMonthsMatchTheirMonthsOnly() {
        // 15 in the day block and 3 in the month block give 15 March of each year.
        val yearly = matches("* * 15 3", d(1, JANUARY))
        assertTrue(yearly(d(15, MARCH)))
        assertFalse(yearly(d(15, APRIL)))
        assertFalse(yearly(d(16, MARCH)))
        val months = matches("* * F 1,6,12", d(1, JANUARY))
        assertTrue(months(d(1, JUNE)))
        assertTrue(months(d(1, DECEMBER)))
        assertFalse(months(d(1, JULY)))
    }

    @Test
    fun modeIsReadFromTheBlocks() {
        assertEquals(Mode.DAILY_ALL_DAY, RTParser.toModel("* * * *").mode)
        assertEquals(Mode.DAILY_EXCLUDE, RTParser.toModel("* E:1 * *").mode)
        // One weekday gives WEEKLY_EACH_WEEKDAY; two or more give SPECIFIC_DAYS_OF_THE_WEEK.
        assertEquals(Mode.WEEKLY_EACH_WEEKDAY, RTParser.toModel("* 3 * *").mode)
        assertEquals(Mode.SPECIFIC_DAYS_OF_THE_WEEK, RTParser.toModel("* 2,3 * *").mode)
        assertEquals(Mode.MONTHLY_LAST_DAY, RTParser.toModel("* * L *").mode)
        assertEquals(Mode.YEARLY_SPECIFIC_DAY, RTParser.toModel("* * 15 3").mode)
        assertEquals(Mode.EVERY_N_DAYS, RTParser.toModel("* * N:5 *").mode)
        assertEquals(Mode.EVERY_N_MONTHS_FIRST_DAY, RTParser.toModel("* * F N:2").mode)
        assertEquals(Mode.SPECIFIC_MONTHS_LAST_DAY, RTParser.toModel("* * L 1,6").mode)
    }

    @Test
    fun templatesReadBackUnchanged() {
        // 9:30 in the first block sets a time; the other templates leave it as *.
        listOf("* * * *", "9:30 * * *", "* E:1,7 * *", "* 2,4,6 * *", "* * L *", "* * 15 3",
            "* * N:3 *", "* * F N:2", "* * L 1,6,12").forEach {
            assertEquals(it, RTParser.toTemplate(RTParser.toModel(it)))
        }
    }
}
