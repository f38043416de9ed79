/*
 * Holds a repeat rule as a time plus weekday, day and month sub-models, and names which of the
 * fixed repeat modes their combination of states forms. On construction the mode is read off the
 * three sub-models and then written back through its setter. The setter's matching to* method
 * rewrites the sub-models into that mode's shape. Assigning mode later repeats that rewrite, but
 * assigning a sub-model directly does not recompute mode. checkDate then asks each sub-model in
 * turn whether a date fits.
 */
package com.evsafen.android.models.logics.repeat.model

import com.evsafen.android.date.MlDate
import com.evsafen.android.models.logics.repeat.model.Mode.*

class RepeatModel(
    var time: TimeModel,
    var weekdays: WeekdaysModel,
    var days: DaysModel,
    var months: MonthsModel
) {
    // Branches are tried from top to bottom and the first full match wins. Only the listed
    // combinations are accepted, so any other mix, for example weekdays.isExclude() together with
    // days.isFirst(), makes the constructor throw IllegalStateException. Example: when isNone()
    // holds for all three sub-models, the result is DAILY_ALL_DAY.
    var mode: Mode = when {
        weekdays.isNone() && days.isNone() && months.isNone() -> DAILY_ALL_DAY
        weekdays.isExclude() && days.isNone() && months.isNone() -> DAILY_EXCLUDE
        weekdays.isSpecific() && days.isNone() && months.isNone() -> WEEKLY_EACH_WEEKDAY

        weekdays.isNone() && days.isFirst() && months.isNone() -> MONTHLY_FIRST_DAY
        weekdays.isNone() && days.isSpecific() && months.isNone() -> MONTHLY_SPECIFIC_DAY
        weekdays.isNone() && days.isLast() && months.isNone() -> MONTHLY_LAST_DAY

        weekdays.isNone() && days.isFirst() && months.isSpecific() -> YEARLY_FIRST_DAY
        weekdays.isNone() && days.isSpecific() && months.isSpecific() -> YEARLY_SPECIFIC_DAY
        weekdays.isNone() && days.isLast() && months.isSpecific() -> YEARLY_LAST_DAY

        weekdays.isNone() && days.isEvery() && months.isNone() -> EVERY_N_DAYS

        weekdays.isNone() && days.isFirst() && months.isEvery() -> EVERY_N_MONTHS_FIRST_DAY
        weekdays.isNone() && days.isSpecific() && months.isEvery() -> EVERY_N_MONTHS_SPECIFIC_DAY
        weekdays.isNone() && days.isLast() && months.isEvery() -> EVERY_N_MONTHS_LAST_DAY

        weekdays.isEach() && days.isNone() && months.isNone() -> SPECIFIC_DAYS_OF_THE_WEEK

        weekdays.isNone() && days.isFirst() && months.isEach() -> SPECIFIC_MONTHS_FIRST_DAY
        weekdays.isNone() && days.isSpecific() && months.isEach() -> SPECIFIC_MONTHS_SPECIFIC_DAY
        weekdays.isNone() && days.isLast() && months.isEach() -> SPECIFIC_MONTHS_LAST_DAY
        else -> throw IllegalStateException("Wrong template. Inconsistent state of RepeatModel.")
    }
        set(value) {
            // The backing field is stored before the rewrite, so mode already reads the new value
            // while the to* method runs. Each branch replaces weekdays, days and months with
            // models in the states named by the matching initializer branch.
            field = value
            when (value) {
                DAILY_ALL_DAY -> toDailyAllDay()
                DAILY_EXCLUDE -> toDailyExclude()
                WEEKLY_EACH_WEEKDAY -> toWeeklyEachWeekday()
                MONTHLY_FIRST_DAY -> toMonthlyFirstDay()
                MONTHLY_SPECIFIC_DAY -> toMonthlySpecificDay()
                MONTHLY_LAST_DAY -> toMonthlyLastDay()
                YEARLY_FIRST_DAY -> toYearlyFirstDay()
                YEARLY_SPECIFIC_DAY -> toYearlySpecificDay()
                YEARLY_LAST_DAY -> toYearlyLastDay()
                EVERY_N_DAYS -> toEveryNDays()
                EVERY_N_MONTHS_FIRST_DAY -> toEveryNMonthsFirstDay()
                EVERY_N_MONTHS_SPECIFIC_DAY -> toEveryNMonthsSpecificDay()
                EVERY_N_MONTHS_LAST_DAY -> toEveryNMonthsLastDay()
                SPECIFIC_DAYS_OF_THE_WEEK -> toSpecificDaysOfTheWeek()
                SPECIFIC_MONTHS_FIRST_DAY -> toSpecificMonthsFirstDay()
                SPECIFIC_MONTHS_SPECIFIC_DAY -> toSpecificMonthsSpecificDay()
                SPECIFIC_MONTHS_LAST_DAY -> toSpecificMonthsLastDay()

                else -> {}
            }
        }

    init {
        // Run the setter so the sub-models are normalized to the detected mode
        mode = mode
    }

    // Most to* methods only switch each sub-model's state through copy and leave its other fields
    // as they were. So a day or month value entered earlier is still there after switching away
    // and back.
    fun toDailyAllDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.NONE)
        months = months.copy(state = MonthsModel.State.NONE)
    }

    fun toDailyExclude() {
        // When no weekday flag is set, a fresh model built from constructor defaults is used.
        // Otherwise the current selection is kept and only the state changes.
        val isNewWeekdaysModel = weekdays.array.all { !it }
        weekdays =
            if (isNewWeekdaysModel) WeekdaysModel(state = WeekdaysModel.State.EXCLUDE) else weekdays.copy(state = WeekdaysModel.State.EXCLUDE)
        days = days.copy(state = DaysModel.State.NONE)
        months = months.copy(state = MonthsModel.State.NONE)
    }

    fun toWeeklyEachWeekday() {
        // Unlike toDailyExclude, the selection survives only when exactly one weekday is set. With
        // 0 or 3 flags set, the count is not 1, so a fresh model built from constructor defaults
        // replaces it.
        val weeksCount = weekdays.array.count { it }
        weekdays =
            if (weeksCount != 1) WeekdaysModel(state = WeekdaysModel.State.SPECIFIC) else weekdays.copy(state = WeekdaysModel.State.SPECIFIC)
        days = days.copy(state = DaysModel.State.NONE)
        months = months.copy(state = MonthsModel.State.NONE)
    }

    fun toMonthlyFirstDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.FIRST)
        months = months.copy(state = MonthsModel.State.NONE)
    }

    fun toMonthlySpecificDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.SPECIFIC)
        months = months.copy(state = MonthsModel.State.NONE)
    }

    fun toMonthlyLastDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.LAST)
        months = months.copy(state = MonthsModel.State.NONE)
    }

    fun toYearlyFirstDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.FIRST)
        months = months.copy(state = MonthsModel.State.SPECIFIC)
    }

    fun toYearlySpecificDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.SPECIFIC)
        months = months.copy(state = MonthsModel.State.SPECIFIC)
    }

    fun toYearlyLastDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.LAST)
        months = months.copy(state = MonthsModel.State.SPECIFIC)
    }

    fun toEveryNDays() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.EVERY)
        months = months.copy(state = MonthsModel.State.NONE)
    }

    fun toEveryNMonthsFirstDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.FIRST)
        months = months.copy(state = MonthsModel.State.EVERY)
    }

    fun toEveryNMonthsSpecificDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.SPECIFIC)
        months = months.copy(state = MonthsModel.State.EVERY)
    }

    fun toEveryNMonthsLastDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.LAST)
        months = months.copy(state = MonthsModel.State.EVERY)
    }

    fun toSpecificDaysOfTheWeek() {
        // Same rule as toDailyExclude. Any set weekday keeps the current array, and an empty
        // selection is replaced by a default-built model in EACH state.
        val isNewWeekdaysModel = weekdays.array.all { !it }
        weekdays =
            if (isNewWeekdaysModel) WeekdaysModel(state = WeekdaysModel.State.EACH) else weekdays.copy(state = WeekdaysModel.State.EACH)
        days = days.copy(state = DaysModel.State.NONE)
        months = months.copy(state = MonthsModel.State.NONE)
    }

    fun toSpecificMonthsFirstDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.FIRST)
        months = months.copy(state = MonthsModel.State.EACH)
    }

    fun toSpecificMonthsSpecificDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.SPECIFIC)
        months = months.copy(state = MonthsModel.State.EACH)
    }

    fun toSpecificMonthsLastDay() {
        weekdays = weekdays.copy(state = WeekdaysModel.State.NONE)
        days = days.copy(state = DaysModel.State.LAST)
        months = months.copy(state = MonthsModel.State.EACH)
    }

    // Evaluates from left to right and stops early. A date earlier than startingDate is rejected
    // before any sub-model is asked, and the first sub-model returning false stops the rest.
    // weekdays gets only the date, while days and months also get startingDate.
    fun checkDate(date: MlDate, startingDate: MlDate): Boolean =
        startingDate <= date &&
            weekdays.checkDate(date) &&
            days.checkDate(date, startingDate) &&
            months.checkDate(date, startingDate)

    // Equality covers time and the three sub-models, and mode is not compared.
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other is RepeatModel ->
                if (time == other.time && weekdays == other.weekdays && days == other.days && months == other.months) return true
        }
        return false
    }

    // Folds the same four fields as equals with the usual multiply-by-31 step, so models that are
    // equal get equal hashes.
    override fun hashCode(): Int {
        var result = time.hashCode()
        result = 31 * result + weekdays.hashCode()
        result = 31 * result + days.hashCode()
        result = 31 * result + months.hashCode()
        return result
    }

    override fun toString(): String {
        return "RepeatModel(time=$time, weekdays=$weekdays, days=$days, months=$months)"
    }
}
