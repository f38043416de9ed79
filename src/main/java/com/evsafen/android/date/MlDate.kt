/*
 * Represents a calendar date as day, month and year, backed by a klock DateTime at midnight that
 * supplies ordering, formatting, weekday and date arithmetic. Every shift goes through klock and
 * returns a new MlDate built by toMlDate. Relative checks compare against either the per-instance
 * nowProvider or today(), which comes from MlDateTime.now(). The nested enums map weekdays to
 * 1-based Sunday-first indexes and months to 1-based indexes, and their lookups throw for values
 * outside those ranges.
 */
package com.evsafen.android.date

import com.soywiz.klock.DateFormat
import com.soywiz.klock.DateTime
import com.soywiz.klock.MonthSpan
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.Year

class MlDate(
    val day: Int,
    val month: MlDate.Month,
    val year: Int
) : Comparable<MlDate> {

    init {
        // Throws for a year that klock does not accept, so a bad year fails here before klockDate
        // is built.
        Year.checked(year)
    }

    /**
     * Always midnight of the date, so the comparisons and ranges below work on the start of the
     * day.
     */
    val klockDate = DateTime(year, month.index1, day)
    /**
     * Epoch milliseconds of that midnight; MlDateTime adds a time of day to this value.
     */
    val timeStamp = klockDate.unixMillisLong

    fun format(format: DateFormat) = klockDate.format(format)

    /**
     * klockDate is built from the same three fields that equals uses, so compareTo returns 0
     * exactly when equals is true.
     */
    override fun compareTo(other: MlDate): Int = klockDate.compareTo(other.klockDate)

    val dayOfWeek: DayOfWeek
        get() = when (klockDate.dayOfWeek) {
            com.soywiz.klock.DayOfWeek.Sunday -> DayOfWeek.SUNDAY
            com.soywiz.klock.DayOfWeek.Monday -> DayOfWeek.MONDAY
            com.soywiz.klock.DayOfWeek.Tuesday -> DayOfWeek.TUESDAY
            com.soywiz.klock.DayOfWeek.Wednesday -> DayOfWeek.WEDNESDAY
            com.soywiz.klock.DayOfWeek.Thursday -> DayOfWeek.THURSDAY
            com.soywiz.klock.DayOfWeek.Friday -> DayOfWeek.FRIDAY
            com.soywiz.klock.DayOfWeek.Saturday -> DayOfWeek.SATURDAY
        }


    /**
     * Compares only day, month and year, so any time of day in d still matches.
     */
    fun sameDateAs(d: DateTime): Boolean {
        return klockDate.dayOfMonth == d.dayOfMonth
                && klockDate.month == d.month
                && klockDate.year == d.year
    }


    /**
     * Reads nowProvider on each access, so replacing it changes what the day checks below see.
     */
    val now: DateTime
        get() = nowProvider()


    /**
     * Moves a full 24 hours back from now and then compares calendar fields, so the time of day
     * does not matter.
     */
    fun isYesterday(): Boolean = sameDateAs(now - TimeSpan.fromDays(1))

    fun isToday(): Boolean = sameDateAs(now)

    fun isTomorrow(): Boolean = sameDateAs(now + TimeSpan.fromDays(1))

    /**
     * Uses today() from MlDateTime rather than nowProvider, so replacing nowProvider does not
     * affect isFuture or isPast.
     */
    fun isFuture(): Boolean = this > today()

    fun isPast(): Boolean = this < today()

    /**
     * The closed range from now to now plus seven days is tested against this date's midnight, so
     * today counts only when now is exactly midnight, while the date one week ahead is included.
     */
    val inNearest7Days: Boolean
        get() = (now..(now + TimeSpan.fromWeeks(1))).contains(klockDate)

    fun isCurrentYear(): Boolean = klockDate.year == now.year



    /**
     * Shifts back by the distance from the chosen week start. For example, Wednesday (4) with a
     * Monday start (2) gives a shift of -2. Sunday (1) with a Monday start gives -6, the Monday
     * before it.
     */
    fun getCurrentWeekStart(isWeekStartAtSunday: Boolean): MlDate {
        // Adding 7 before taking % keeps the result in 0..6, because Kotlin's % keeps the sign of
        // a negative left side.
        return shiftDay(-((dayOfWeek.index - DayOfWeek.getWeekStartIndex(isWeekStartAtSunday) + 7) % 7))
    }

    /**
     * Walks forward one day at a time until the month changes, then steps back one day; from 10
     * February 2024 it stops at 1 March and returns 29 February.
     */
    fun toLastMonthDay(): MlDate {
        var t = this
        val currentMonth = month
        while (t.month == currentMonth) {
            t = t.shiftDay(1)
        }
        return t.shiftDay(-1)
    }

    fun shiftDay(days: Int): MlDate = toMlDate(klockDate + TimeSpan.fromDays(days))

    /**
     * MonthSpan adds calendar months through klock rather than a fixed count of days.
     */
    fun shiftMonth(months: Int): MlDate = toMlDate(klockDate + MonthSpan(months))

    /**
     * A year shift is twelve months, so shiftYear(2) adds MonthSpan(24).
     */
    fun shiftYear(years: Int): MlDate = toMlDate(klockDate + MonthSpan(12 * years))

    /**
     * The new instance gets the default nowProvider, so a replaced provider is not carried over by
     * shifts.
     */
    fun toMlDate(d: DateTime): MlDate =
        MlDate(d.dayOfMonth, Month.fromIndex1(d.month1), d.yearInt)

    /**
     * Prints day.month.year without zero padding, for example 5.3.2024.
     */
    override fun toString(): String = "$day.${month.index1}.$year"

    companion object {

        fun today(): MlDate = MlDateTime.now().mlDate
    }

    /**
     * Can be replaced per instance; defaults to klock's DateTime.now().
     */
    var nowProvider: () -> DateTime = { DateTime.now() }

    enum class DayOfWeek(val index: Int) {
        SUNDAY(1),
        MONDAY(2),
        TUESDAY(3),
        WEDNESDAY(4),
        THURSDAY(5),
        FRIDAY(6),
        SATURDAY(7);

        /**
         * Zero-based form of index, from 0 for Sunday to 6 for Saturday.
         */
        val index0 = index - 1

        companion object {

            /**
             * Returns 1 for a Sunday start and 2 for a Monday start; getCurrentWeekStart subtracts
             * this from the weekday index.
             */
            fun getWeekStartIndex(isWeekStartAtSunday: Boolean): Int {
                return if (isWeekStartAtSunday) SUNDAY.index else MONDAY.index
            }

            /**
             * Returns all seven days rotated so startDay comes first and the weekly order is kept,
             * so a Monday start ends with Sunday.
             */
            fun asList(startDay: DayOfWeek): List<DayOfWeek> {
                return when (startDay) {
                    SUNDAY -> listOf(
                        SUNDAY,
                        MONDAY,
                        TUESDAY,
                        WEDNESDAY,
                        THURSDAY,
                        FRIDAY,
                        SATURDAY
                    )
                    MONDAY -> listOf(
                        MONDAY,
                        TUESDAY,
                        WEDNESDAY,
                        THURSDAY,
                        FRIDAY,
                        SATURDAY,
                        SUNDAY
                    )
                    TUESDAY -> listOf(
                        TUESDAY,
                        WEDNESDAY,
                        THURSDAY,
                        FRIDAY,
                        SATURDAY,
                        SUNDAY,
                        MONDAY
                    )
                    WEDNESDAY -> listOf(
                        WEDNESDAY,
                        THURSDAY,
                        FRIDAY,
                        SATURDAY,
                        SUNDAY,
                        MONDAY,
                        TUESDAY
                    )
                    THURSDAY -> listOf(
                        THURSDAY,
                        FRIDAY,
                        SATURDAY,
                        SUNDAY,
                        MONDAY,
                        TUESDAY,
                        WEDNESDAY
                    )
                    FRIDAY -> listOf(
                        FRIDAY,
                        SATURDAY,
                        SUNDAY,
                        MONDAY,
                        TUESDAY,
                        WEDNESDAY,
                        THURSDAY
                    )
                    SATURDAY -> listOf(
                        SATURDAY,
                        SUNDAY,
                        MONDAY,
                        TUESDAY,
                        WEDNESDAY,
                        THURSDAY,
                        FRIDAY
                    )
                }
            }
        }
    }


    enum class Month(val index1: Int) {

        JANUARY(1),
        FEBRUARY(2),
        MARCH(3),
        APRIL(4),
        MAY(5),
        JUNE(6),
        JULY(7),
        AUGUST(8),
        SEPTEMBER(9),
        OCTOBER(10),
        NOVEMBER(11),
        DECEMBER(12);

        val index0: Int
            get() = index1 - 1

        companion object {

            /**
             * Accepts 0..11 and throws IllegalArgumentException for any other value.
             */
            fun fromIndex0(i0: Int): Month = when (i0) {

                JANUARY.index0 -> JANUARY
                FEBRUARY.index0 -> FEBRUARY
                MARCH.index0 -> MARCH
                APRIL.index0 -> APRIL
                MAY.index0 -> MAY
                JUNE.index0 -> JUNE
                JULY.index0 -> JULY
                AUGUST.index0 -> AUGUST
                SEPTEMBER.index0 -> SEPTEMBER
                OCTOBER.index0 -> OCTOBER
                NOVEMBER.index0 -> NOVEMBER
                DECEMBER.index0 -> DECEMBER
                else -> throw IllegalArgumentException("Wrong index0. It should be in [0..11], but now ($i0)")
            }

            /**
             * Accepts 1..12, the form that klock's month1 gives, and throws
             * IllegalArgumentException for any other value.
             */
            fun fromIndex1(i1: Int): Month = when (i1) {

                JANUARY.index1 -> JANUARY
                FEBRUARY.index1 -> FEBRUARY
                MARCH.index1 -> MARCH
                APRIL.index1 -> APRIL
                MAY.index1 -> MAY
                JUNE.index1 -> JUNE
                JULY.index1 -> JULY
                AUGUST.index1 -> AUGUST
                SEPTEMBER.index1 -> SEPTEMBER
                OCTOBER.index1 -> OCTOBER
                NOVEMBER.index1 -> NOVEMBER
                DECEMBER.index1 -> DECEMBER
                else -> throw IllegalArgumentException("Wrong index1. It should be in [1..12], but now ($i1)")
            }
        }

    }

    /**
     * Equality is field-based and ignores nowProvider, so two dates with different providers still
     * compare equal.
     */
    override fun equals(other: Any?): Boolean = (this === other) || (
            (other is MlDate)
                    && day == other.day
                    && month == other.month
                    && year == other.year
            )

    /**
     * Combines the same three fields as equals using the usual 31 multiplier, so equal dates
     * produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = day
        result = 31 * result + month.hashCode()
        result = 31 * result + year
        return result
    }

}
