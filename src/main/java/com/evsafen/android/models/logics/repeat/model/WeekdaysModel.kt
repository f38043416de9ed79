/*
 * Holds a weekday repeat rule as a State plus seven day flags, converts it to and from a compact
 * template string, and tests dates against it. Factory.fromTemplate parses a template into a state
 * and flags, fromBooleanArray builds one from a seven-slot array, toTemplate writes a template
 * back, and checkDate applies the rule. Flags left unset at construction default to marking only
 * today's weekday.
 */
package com.evsafen.android.models.logics.repeat.model

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDate.DayOfWeek.*
import com.evsafen.android.models.logics.repeat.contains
import com.evsafen.android.models.logics.repeat.toTemplate

data class WeekdaysModel(
    val state: State = State.NONE,
    val sunday: Boolean = MlDate.today().dayOfWeek == MlDate.DayOfWeek.SUNDAY,
    val monday: Boolean = MlDate.today().dayOfWeek == MlDate.DayOfWeek.MONDAY,
    val tuesday: Boolean = MlDate.today().dayOfWeek == MlDate.DayOfWeek.TUESDAY,
    val wednesday: Boolean = MlDate.today().dayOfWeek == MlDate.DayOfWeek.WEDNESDAY,
    val thursday: Boolean = MlDate.today().dayOfWeek == MlDate.DayOfWeek.THURSDAY,
    val friday: Boolean = MlDate.today().dayOfWeek == MlDate.DayOfWeek.FRIDAY,
    val saturday: Boolean = MlDate.today().dayOfWeek == MlDate.DayOfWeek.SATURDAY
) {
    fun isNone() = state == State.NONE
    fun isSpecific() = state == State.SPECIFIC
    fun isEach() = state == State.EACH
    fun isExclude() = state == State.EXCLUDE

    /**
     * Keyed by day index in Sunday-to-Saturday insertion order, which SPECIFIC serialization
     * relies on to pick the first set day.
     */
    private val mWeekdays = mapOf(
        SUNDAY.index to sunday,
        MONDAY.index to monday,
        TUESDAY.index to tuesday,
        WEDNESDAY.index to wednesday,
        THURSDAY.index to thursday,
        FRIDAY.index to friday,
        SATURDAY.index to saturday
    )

    fun toSortedIndexList(map: Map<Int, Boolean>): List<Int> {
        return map
            .filter { it.value }
            .keys
            .toList()
            .sorted()
    }

    /**
     * Computed once at construction; with no day set it falls back to "1", which fromTemplate
     * reads as Sunday.
     */
    private val mTemplateText: String =
        if (toSortedIndexList(mWeekdays).isEmpty())
            1.toString() // default DayOfWeek.SUNDAY
        else
            toSortedIndexList(mWeekdays).toTemplate()

    /**
     * Slot order Sunday to Saturday matches fromBooleanArray, so fromBooleanArray(state,
     * model.array) rebuilds the same flags.
     */
    val array = booleanArrayOf(sunday, monday, tuesday, wednesday, thursday, friday, saturday)

    /**
     * Recomputed from the flags on every read.
     */
    val list: List<Int>
        get() = toSortedIndexList(mWeekdays)

    fun toTemplate(): String {
        return when (state) {
            State.NONE -> '*'.toString()
            // Emits only the first set day, e.g. Monday and Friday set gives Monday's index; no
            // day set gives "1".
            State.SPECIFIC -> mWeekdays.entries.firstOrNull { it.value }?.key?.toString() ?: 1.toString()
            State.EACH -> mTemplateText
            State.EXCLUDE -> "E:$mTemplateText"
        }
    }

    fun checkDate(date: MlDate): Boolean {
        // NONE accepts every date; EXCLUDE inverts the day match, so an EXCLUDE rule with Sunday
        // set rejects Sundays only.
        if (isNone()) return true

        val isDayOfTheWeek = checkDayOfTheWeek(date)

        return if (isExclude()) !isDayOfTheWeek else isDayOfTheWeek
    }

    fun checkDayOfTheWeek(date: MlDate): Boolean {
        return when (date.dayOfWeek) {
            SUNDAY -> sunday
            MONDAY -> monday
            TUESDAY -> tuesday
            WEDNESDAY -> wednesday
            THURSDAY -> thursday
            FRIDAY -> friday
            SATURDAY -> saturday
        }
    }

    enum class State {
        NONE, SPECIFIC, EACH, EXCLUDE
    }

    companion object Factory {
        fun fromTemplate(template: String): WeekdaysModel {
            // The 'E' test runs first, so "E:1,2" is EXCLUDE rather than EACH; a lone non-'*'
            // character such as "3" is SPECIFIC.
            val state = when {
                template.startsWith('E') -> State.EXCLUDE
                template.contains(',') -> State.EACH
                template.length == 1 && !template.startsWith('*') -> State.SPECIFIC
                else -> State.NONE
            }

            // Anything else falls to NONE and throws unless it is exactly "*", e.g. "12" without a
            // comma.
            if (state == State.NONE && template != '*'.toString())
                throw IllegalArgumentException("Wrong template: '$template'. Weekdays block must be '*', or contain 'E:' block, or contain numbers")

            return WeekdaysModel(
                state = state,
                sunday = template.contains(1),
                monday = template.contains(2),
                tuesday = template.contains(3),
                wednesday = template.contains(4),
                thursday = template.contains(5),
                friday = template.contains(6),
                saturday = template.contains(7)
            )
        }

        /**
         * Reads slots 0 to 6 as Sunday to Saturday; an array shorter than seven throws an index
         * exception.
         */
        fun fromBooleanArray(state: State, array: BooleanArray): WeekdaysModel {
            return WeekdaysModel(
                state = state,
                sunday = array[0],
                monday = array[1],
                tuesday = array[2],
                wednesday = array[3],
                thursday = array[4],
                friday = array[5],
                saturday = array[6]
            )
        }
    }
}
