/*
 * Reads and writes the months block of a repeat template and tests a date's month against it.
 * fromTemplate turns the block into a state plus a month, a flag array or an interval, checkDate
 * matches a date against that state, and toTemplate writes the block back. equals and hashCode are
 * written out so the flag array is compared by content.
 */
package com.evsafen.android.models.logics.repeat.model

import com.evsafen.android.date.MlDate
import com.evsafen.android.models.logics.repeat.toTemplate

/**
 * The months block of a repeat template: "*" any month, a number ("3") that month of the year,
 * "N:3" every 3rd month counted from the starting date's month, a list ("1,2,3") those months.
 * Months count from 1 (January); [specMonths] holds one flag per month, January first.
 */
data class MonthsModel(
    val state: State = State.NONE,
    val month: Int = MlDate.today().month.index1,
    val specMonths: BooleanArray = BooleanArray(12) { it + 1 == MlDate.today().month.index1 },
    val interval: Int = 1
) {
    enum class State {
        NONE, SPECIFIC, EVERY, EACH
    }

    fun isNone() = state == State.NONE
    fun isSpecific() = state == State.SPECIFIC
    fun isEvery() = state == State.EVERY
    fun isEach() = state == State.EACH

    /** The flagged months, 1..12, in calendar order. */
    val list: List<Int>
        get() = specMonths.indices.filter { specMonths[it] }.map { it + 1 }

    fun checkDate(date: MlDate, startingDate: MlDate): Boolean = when (state) {
        State.NONE -> true
        State.SPECIFIC -> date.month.index1 == month
        State.EACH -> specMonths[date.month.index0]
        // Counts whole calendar months and ignores the day. Start in November, date in February of
        // the next year: 12 + 2 - 11 = 3, so interval 3 matches. A date before the start gives a
        // negative count, and -3 % 3 is still 0.
        State.EVERY -> {
            val months = (date.year - startingDate.year) * 12 + date.month.index1 - startingDate.month.index1
            months % interval == 0
        }
    }

    fun toTemplate(): String = when (state) {
        State.NONE -> "*"
        State.SPECIFIC -> month.toString()
        State.EVERY -> "N:$interval"
        // With no month flagged, writes the single month instead, so the block is never an empty
        // list.
        State.EACH -> list.ifEmpty { listOf(month) }.toTemplate()
    }

    // The array field is compared with contentEquals, since a BooleanArray's own equals compares
    // references.
    override fun equals(other: Any?): Boolean = this === other || (other is MonthsModel
            && state == other.state && month == other.month
            && specMonths.contentEquals(other.specMonths) && interval == other.interval)

    override fun hashCode(): Int {
        var result = state.hashCode()
        result = 31 * result + month
        result = 31 * result + specMonths.contentHashCode()
        result = 31 * result + interval
        return result
    }

    companion object Factory {
        fun fromTemplate(template: String): MonthsModel = when {
            template == "*" -> MonthsModel()
            template.startsWith("N:") -> MonthsModel(state = State.EVERY, interval = template.substring(2).toInt())
            // Only a comma makes a list, so a lone "3" parses as SPECIFIC. A listed number outside
            // 1..12 sets no flag, and a non-number throws NumberFormatException.
            template.contains(',') -> template.split(',').map { it.toInt() }.let { months ->
                MonthsModel(state = State.EACH, specMonths = BooleanArray(12) { (it + 1) in months })
            }
            else -> template.toIntOrNull()?.let { MonthsModel(state = State.SPECIFIC, month = it) }
                ?: throw IllegalArgumentException("Wrong template: '$template'. Months block must be '*', a month number, a list of months or 'N:<interval>'")
        }
    }
}
