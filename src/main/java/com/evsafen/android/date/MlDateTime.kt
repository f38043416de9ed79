/*
 * Holds a moment as milliseconds whose UTC fields equal the local wall-clock time, as now()
 * produces from klock's local time, and derives the date, time and seconds from those fields at
 * construction. unixTimeStamp and systemTime convert the value back to a real instant. Shifts go
 * through klock and rebuild the value with the minute-precision constructor, while ordering and
 * equality use timeStamp alone.
 */
package com.evsafen.android.date

import com.soywiz.klock.DateTime
import com.soywiz.klock.DateTimeTz
import com.soywiz.klock.TimeSpan
import kotlin.math.abs
import kotlin.math.ceil

class MlDateTime(val timeStamp: Long) : Comparable<MlDateTime> {

    init {
        // A negative stamp throws IllegalArgumentException, so start() is the smallest allowed
        // value.
        require(timeStamp >= 0)
    }

    /**
     * Reads timeStamp as local wall time and takes the UTC instant that matches it.
     */
    val unixTimeStamp = DateTimeTz.fromUnixLocal(timeStamp).utc.unixMillisLong
    val klockDateTime = DateTime.fromUnix(timeStamp)
    val mlSecond = klockDateTime.seconds
    val mlTime = MlTime(klockDateTime.hours, klockDateTime.minutes)
    val mlDate = MlDate(
        klockDateTime.dayOfMonth,
        MlDate.Month.fromIndex1(klockDateTime.month1),
        klockDateTime.yearInt
    )
    val unixSecond: Int = (unixTimeStamp / 1000).toInt()


    constructor(date: MlDate, time: MlTime = MlTime(0, 0)) :
            this(date.timeStamp + time.millisFromDayStart)

    constructor(day: Int, month: MlDate.Month, year: Int, hour: Int, minute: Int) :
            this(MlDate(day, month, year), MlTime(hour, minute))

    constructor(date: MlDate) :
            this(date, MlTime(0, 0))

    override fun equals(other: Any?): Boolean =
        other is MlDateTime && timeStamp == other.timeStamp


    val systemTime: Long
        get() {
            // System time minus the locally encoded time is roughly the negated zone offset; in
            // UTC+3 a difference of -10,800,004 ms truncates to -10,800,000, which drops the gap
            // between the two clock reads.
            val systemMinusLib = (System.currentTimeMillis() - now().timeStamp)
            return timeStamp + systemMinusLib / 1000 * 1000
        }

    override fun hashCode(): Int {
        return timeStamp.hashCode()
    }

    override fun compareTo(other: MlDateTime): Int {
        return when {
            timeStamp < other.timeStamp -> -1
            timeStamp == other.timeStamp -> 0
            else -> 1
        }
    }


    fun shiftDay(day: Int) =
        toMlDateTime(klockDateTime + TimeSpan.fromDays(day))

    fun shiftHour(hours: Int) =
        toMlDateTime(klockDateTime + TimeSpan.fromHours(hours))

    fun shiftMinute(minutes: Int) =
        toMlDateTime(klockDateTime + TimeSpan.fromMinutes(minutes))


    // Moves to the next multiple of [minutes]; if that crosses midnight, stays on the same day at 23:59.
    fun roundToMinutes(minutes: Int): MlDateTime {
        val k = (60000 * minutes).toLong()
        // Integer division floors first, so ceil changes nothing and n always points at the next
        // slot: with 15 minutes, both 10:07 and 10:00 give 10:15. A minutes value of 0 makes k
        // zero, and the division then throws ArithmeticException.
        val n = ceil((timeStamp / k).toDouble() + 1).toLong()
        val lo = MlDateTime(k * n)
        // With 15 minutes, 23:50 rounds to 00:00, whose hour is smaller, so the result is 23:59 on
        // the original day.
        return if (lo.mlTime.hour < mlTime.hour) MlDateTime(lo.mlDate.shiftDay(-1), MlTime(23, 59))
        else lo
    }

    /**
     * Goes through the minute constructor, so shifted values lose their seconds and milliseconds.
     */
    fun toMlDateTime(d: DateTime) = MlDateTime(
        d.dayOfMonth, MlDate.Month.fromIndex1(d.month1),
        d.yearInt, d.hours, d.minutes
    )


    fun isToday() = mlDate == now().mlDate

    fun isFuture() = this > now()

    /**
     * The absolute difference is truncated to whole days, so 47 hours gives 1.
     */
    fun daysBetween(other: MlDateTime) = (abs(timeStamp - other.timeStamp) / 1000 / 3600 / 24).toInt()

    fun daysPassedFrom(other: MlDateTime) = hoursPassedFrom(other) / 24

    /**
     * The result is signed, and integer division truncates toward zero; daysPassedFrom divides
     * these hours by 24 and truncates again.
     */
    fun hoursPassedFrom(time2: MlDateTime) = ((timeStamp - time2.timeStamp) / 1000 / 3600).toInt()

    /**
     * Positive when this moment lies in the past.
     */
    fun daysPassedFromNow() = now().daysPassedFrom(this)

    override fun toString(): String = "$mlDate $mlTime"


    companion object {

        /**
         * Gives the same value as now().timeStamp without building an MlDateTime.
         */
        fun nowTimestamp(): Long = DateTimeTz.nowLocal().local.unixMillisLong

        fun now(): MlDateTime = MlDateTime(DateTimeTz.nowLocal().local.unixMillisLong)

        fun start(): MlDateTime = MlDateTime(0)

        fun of(day: Int, month: MlDate.Month, year: Int, hour: Int, minute: Int, second: Int): MlDateTime {
            val mlCurrentDate = MlDateTime(day, month, year, hour, minute)
            // Adds the seconds onto the minute-precision stamp, since the five-argument
            // constructor has no seconds field.
            val secondMillis = (second * 1000)
            return MlDateTime(mlCurrentDate.timeStamp + secondMillis)
        }
    }
}
