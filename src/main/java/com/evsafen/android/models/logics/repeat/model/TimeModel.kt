/*
 * Represents a time of day that is either unset or an hour and minute. It converts to and from a
 * text template where "*" means unset and "h:m" means set.
 */
package com.evsafen.android.models.logics.repeat.model

import com.evsafen.android.date.MlTime

class TimeModel(val state: State = State.NONE, val hour: Int = 0, val minute: Int = 0) {
    enum class State { NONE, SET }

    fun isSet(): Boolean = state == State.SET

    val time: MlTime?
        get() = if (isSet()) MlTime(hour, minute) else null

    companion object Factory {
        fun fromTemplate(template: String): TimeModel {
            if (template != "*" && !template.contains(':'))
                throw IllegalArgumentException("Wrong template. Time block must be '*' or contain time (hh:mm)")

            return when (template) {
                "*" -> TimeModel()

                else -> {
                    // The first two colon-separated pieces become hour and minute, so "7:30" gives
                    // 7 and 30. A non-numeric piece makes toInt throw NumberFormatException, and
                    // no range check is made.
                    val (hourTemp, minuteTemp) = template.split(':')
                    TimeModel(State.SET, hourTemp.toInt(), minuteTemp.toInt())
                }
            }
        }
    }

    /**
     * Writes numbers without zero padding, for example hour 9 and minute 5 give "9:5", which
     * fromTemplate reads back to the same values.
     */
    fun toTemplate(): String {
        return when (state) {
            State.NONE -> "*"
            State.SET -> "$hour:$minute"
        }
    }

    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other is TimeModel ->
                if (state == other.state && hour == other.hour && minute == other.minute) return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = state.hashCode()
        result = 31 * result + hour
        result = 31 * result + minute
        return result
    }

    override fun toString(): String {
        return "TimeModel(state=$state, hour=$hour, minute=$minute)"
    }
}
