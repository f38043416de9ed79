package com.evsafen.android.models.logics.repeat.model

import com.evsafen.android.models.Periodicity
import com.evsafen.android.models.RepeatType

/**
 * Every repeat mode a RepeatModel can be in, with the periodicity and repeat type the repeat field
 * shows for it. [safeOffset] is the length in days of one period of the mode's unit (day, week,
 * month, year), the furthest apart two neighbouring occurrences of a one-unit interval lie.
 */
enum class Mode(val periodicity: Periodicity, val repeatType: RepeatType, val safeOffset: Int) {
    /**
     * One day is the longest gap between two daily occurrences.
     */
    DAILY_ALL_DAY(Periodicity.DAILY, RepeatType.DAILY_INCLUDE, 1),
    /**
     * The gap is one week, because excluded weekdays can leave up to seven days between
     * occurrences.
     */
    DAILY_EXCLUDE(Periodicity.DAILY, RepeatType.DAILY_EXCLUDE, 7),
    WEEKLY_EACH_WEEKDAY(Periodicity.WEEKLY, RepeatType.WEEKLY_EACH, 7),

    /**
     * 31 days, the longest month.
     */
    MONTHLY_FIRST_DAY(Periodicity.MONTHLY, RepeatType.MONTHLY_FIRST_DAY, 31),
    MONTHLY_SPECIFIC_DAY(Periodicity.MONTHLY, RepeatType.MONTHLY_SPEC_DAY, 31),
    MONTHLY_LAST_DAY(Periodicity.MONTHLY, RepeatType.MONTHLY_LAST_DAY, 31),

    /**
     * Yearly modes reuse the monthly repeat types; only periodicity tells them apart. 366 days is
     * a leap year.
     */
    YEARLY_FIRST_DAY(Periodicity.YEARLY, RepeatType.MONTHLY_FIRST_DAY, 366),
    YEARLY_SPECIFIC_DAY(Periodicity.YEARLY, RepeatType.MONTHLY_SPEC_DAY, 366),
    YEARLY_LAST_DAY(Periodicity.YEARLY, RepeatType.MONTHLY_LAST_DAY, 366),

    /**
     * Every-N-days and specific-weekday modes have no repeat type of their own.
     */
    EVERY_N_DAYS(Periodicity.EVERY_N_DAYS, RepeatType.NONE, 1),
    EVERY_N_MONTHS_FIRST_DAY(Periodicity.EVERY_N_MONTHS, RepeatType.MONTHLY_FIRST_DAY, 31),
    EVERY_N_MONTHS_SPECIFIC_DAY(Periodicity.EVERY_N_MONTHS, RepeatType.MONTHLY_SPEC_DAY, 31),
    EVERY_N_MONTHS_LAST_DAY(Periodicity.EVERY_N_MONTHS, RepeatType.MONTHLY_LAST_DAY, 31),

    SPECIFIC_DAYS_OF_THE_WEEK(Periodicity.SPEC_DAYS, RepeatType.NONE, 7),
    /**
     * These modes are bounded by a year, since the chosen months may lie up to twelve months
     * apart.
     */
    SPECIFIC_MONTHS_FIRST_DAY(Periodicity.SPEC_MONTHS, RepeatType.MONTHLY_FIRST_DAY, 366),
    SPECIFIC_MONTHS_SPECIFIC_DAY(Periodicity.SPEC_MONTHS, RepeatType.MONTHLY_SPEC_DAY, 366),
    SPECIFIC_MONTHS_LAST_DAY(Periodicity.SPEC_MONTHS, RepeatType.MONTHLY_LAST_DAY, 366)
}
