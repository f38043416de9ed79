/*
 * Checks the resource-free conversions: picking the later of two date-times, writing a time in 12-
 * or 24-hour form, and reading day.month.year text.
 */
package com.evsafen.android.date

import com.evsafen.android.date.MlDate.Month.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The text and value conversions of DateTimeConverters.kt that need no resources. */
class DateTimeConvertersTest {

    @Test
    fun laterDateTimeWinsAndNullsAreSkipped() {
        val morning = MlDateTime(MlDate(2, MAY, 2024), MlTime(9, 0))
        val evening = MlDateTime(MlDate(2, MAY, 2024), MlTime(21, 0))
        assertEquals(evening, max(morning, evening))
        assertEquals(evening, max(evening, morning))
        assertEquals(morning, max(null, morning))
        assertEquals(morning, max(morning, null))
        // The cast selects the MlDateTime overload of max.
        assertNull(max(null as MlDateTime?, null))
    }

    @Test
    fun timeIsWrittenIn12Or24Hours() {
        assertEquals("3:07 PM", MlTime(15, 7).formatString(false))
        assertEquals("9:05 AM", MlTime(9, 5).formatString(false))
        // Hour 12 is PM and hour 0 reads as 12 AM.
        assertEquals("12:30 PM", MlTime(12, 30).formatString(false))
        assertEquals("12:15 AM", MlTime(0, 15).formatString(false))
        assertEquals("15:07", MlTime(15, 7).formatString(true))
    }

    @Test
    fun dottedTextReadsAsDayMonthYear() {
        // Month and day need no leading zero.
        assertEquals(MlDate(14, SEPTEMBER, 2021), "14.9.2021".toMlDate())
        // A date read from text becomes midnight as a date-time.
        assertEquals(MlDateTime(MlDate(14, SEPTEMBER, 2021), MlTime(0, 0)), "14.9.2021".toMlDate().toMlDateTime())
    }
}
