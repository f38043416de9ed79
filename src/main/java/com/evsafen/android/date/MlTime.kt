/*
 * Represents a time of day as a count of minutes since midnight, from 0 to 1439. Hour and minute
 * come from division and remainder by 60. Ordering, equality and hashing all use that single
 * count, and toString renders it as zero-padded HH:mm.
 */
package com.evsafen.android.date

class MlTime(val minutesFromDayStart: Int) : Comparable<MlTime> {
    companion object {
        val dayStart = MlTime(0, 0)
        val dayEnd = MlTime(23, 59)

        fun now() = MlDateTime.now().mlTime
    }

    enum class Format {
        HOUR_12, HOUR_24
    }

    /**
     * The primary constructor's init check runs before these requires, so MlTime(24, 0) gives 1440
     * and fails with the minutes message rather than the hour one.
     */
    constructor(hour: Int, minute: Int) : this(hour * 60 + minute) {
        require(hour in 0..23) { "Hour should be in [0..23], but now hour = $hour." }
        require(minute in 0..59) { "Minute should be in [0..59], but now minute = $minute" }
    }

    init {
        require(minutesFromDayStart in 0 until 1440) {
            "Minutes from day start should be in [0..1439], " +
                    "but now minutesFromDayStart = $minutesFromDayStart"
        }
    }

    override fun compareTo(other: MlTime) = minutesFromDayStart.compareTo(other.minutesFromDayStart)

    val hour: Int get() = minutesFromDayStart / 60

    val minute: Int get() = minutesFromDayStart % 60

    /**
     * For example, 90 minutes becomes 5,400,000 ms.
     */
    val millisFromDayStart: Long get() = minutesFromDayStart * 60000L

    override fun toString() = "${hour.timeComponentFormat()}:${minute.timeComponentFormat()}"

    /**
     * Pads single digits, so 7 becomes "07".
     */
    fun Int.timeComponentFormat() = if (this < 10) "0$this" else toString()

    override fun equals(other: Any?): Boolean = this === other || (other is MlTime &&
            minutesFromDayStart == other.minutesFromDayStart)

    override fun hashCode(): Int = minutesFromDayStart
}
