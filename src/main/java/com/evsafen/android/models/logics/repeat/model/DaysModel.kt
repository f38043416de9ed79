package com.evsafen.android.models.logics.repeat.model

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.daysDifference

/**
 * The days block of a repeat template: "*" any day, "F" the first day of the month, "L" the last,
 * a number ("15") that day of the month, "N:2" every 2nd day counted from the starting date.
 */
data class DaysModel(
    val state: State = State.NONE,
    val day: Int = MlDate.today().day,
    val interval: Int = 1
) {
    enum class State {
        NONE, FIRST, SPECIFIC, LAST, EVERY
    }

    fun isNone() = state == State.NONE
    fun isFirst() = state == State.FIRST
    fun isSpecific() = state == State.SPECIFIC
    fun isLast() = state == State.LAST
    fun isEvery() = state == State.EVERY

    fun checkDate(date: MlDate, startingDate: MlDate): Boolean = when (state) {
        State.NONE -> true
        State.FIRST -> date.day == 1
        // Day 31 never matches in a 30-day month, and day 30 never matches in February.
        State.SPECIFIC -> date.day == day
        // In a 28-day February only the 28th matches.
        State.LAST -> date.day == date.toLastMonthDay().day
        // With interval 2, days 0, 2 and 4 after startingDate match. An interval of 0 throws
        // ArithmeticException.
        State.EVERY -> daysDifference(startingDate, date) % interval == 0L
    }

    fun toTemplate(): String = when (state) {
        State.NONE -> "*"
        State.FIRST -> "F"
        State.SPECIFIC -> day.toString()
        State.LAST -> "L"
        State.EVERY -> "N:$interval"
    }

    companion object Factory {
        fun fromTemplate(template: String): DaysModel = when {
            // A state that is not SPECIFIC gets today's day, so a round trip through the template
            // keeps only the state.
            template == "*" -> DaysModel()
            template == "F" -> DaysModel(state = State.FIRST)
            template == "L" -> DaysModel(state = State.LAST)
            // A suffix that is not a number throws NumberFormatException, which is itself an
            // IllegalArgumentException.
            template.startsWith("N:") -> DaysModel(state = State.EVERY, interval = template.substring(2).toInt())
            else -> template.toIntOrNull()?.let { DaysModel(state = State.SPECIFIC, day = it) }
                ?: throw IllegalArgumentException("Wrong template: '$template'. Days block must be '*', 'F', 'L', a day number or 'N:<interval>'")
        }
    }
}
