/*
 * Turns MlTime, MlDate and MlDateTime values into display strings, and adds helpers for weekday
 * names, a null-aware max and parsing a dotted date. A date-time string is the date part, a space,
 * then the time in 12- or 24-hour form. Date strings prefer the resource words for yesterday,
 * today and tomorrow, and otherwise use Klock patterns. Under a Russian locale a trailing year
 * marker is stripped.
 */
package com.evsafen.android.date

import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.soywiz.klock.DateFormat

import java.util.Locale

//** Определение функции преобразования MlTime в строку в правилах Kotlin. **//

// 12 and 24 hours extension functions. Only for time.

fun MlTime.formatString(is24HourMode: Boolean): String = formatString(
    if (is24HourMode) MlTime.Format.HOUR_24 else MlTime.Format.HOUR_12)


fun MlTime.formatString(format: MlTime.Format): String = when (format) {
    MlTime.Format.HOUR_12 -> to12HoursString(this)
    MlTime.Format.HOUR_24 -> to24HoursString(this)
}

/**
 * Hour 0 shows as 12 AM, 12 as 12 PM and 13 as 1 PM; the hour is not zero-padded, so 13:07 gives
 * "1:07 PM".
 */
fun to12HoursString(mlTime: MlTime) = "${
    if (mlTime.hour == 0) 12 else if (mlTime.hour <= 12) mlTime.hour else  mlTime.hour % 12 }:${
    timeComponentFormat(mlTime.minute)} ${if (mlTime.hour in 0 until 12) "AM" else "PM"}"

fun to24HoursString(mlTime: MlTime) = "${mlTime.hour}:${timeComponentFormat(mlTime.minute)}"

/**
 * Pads values below 10 to two digits, so 5 gives "05".
 */
fun timeComponentFormat(number: Int): String = if (number < 10) "0$number" else "$number"


// Date extension functions.

fun MlDate.formatString(): String {
    // If the full form is over 12 characters, as "September 14, 2020" is at 18, the
    // abbreviated-month form is used instead.
    val string = formatFullString()
    return if (string.length > 12) formatShortString() else string
}

/**
 * Checks run top to bottom, so a relative word wins over the 7-day form, which wins over the
 * current-year form.
 */
fun MlDate.formatFullString() = when {
    isYesterday() -> getResString(R.string.info_text_yesterday)
    isToday() -> getResString(R.string.info_text_today)
    isTomorrow() -> getResString(R.string.info_text_tomorrow)
    inNearest7Days -> format(DateFormat("MMMM d, EEE."))
    isCurrentYear() -> format(DateFormat("MMMM d"))
    else -> format(DateFormat("MMMM d, yyyy"))
}.removeYearFromRuLocale()

fun MlDate.formatShortString() = when {
    isYesterday() -> getResString(R.string.info_text_yesterday)
    isToday() -> getResString(R.string.info_text_today)
    isTomorrow() -> getResString(R.string.info_text_tomorrow)
    inNearest7Days -> format(DateFormat("MMM. d, EEE."))
    isCurrentYear() -> format(DateFormat("MMM. d"))
    else -> format(DateFormat("MMM. d, yyyy"))
}.removeYearFromRuLocale()

fun String.removeYearFromRuLocale(): String {
    val locale: Locale = Locale.getDefault()
    // Applies only when the default locale's language is Russian and the string ends with " г.";
    // every occurrence of " г." is then removed.
    return if(locale.language == "ru" && this.endsWith(" г.")) replace(" г.", "") else this
}

/**
 * 4 January 1970 was a Sunday, so the list runs from Sunday through Saturday as full weekday
 * names.
 */
fun getFullWeekdaysNames(): List<String> = listOf<String>(
        MlDate(4, MlDate.Month.JANUARY, 1970).format(DateFormat("EEEE")),
        MlDate(5, MlDate.Month.JANUARY, 1970).format(DateFormat("EEEE")),
        MlDate(6, MlDate.Month.JANUARY, 1970).format(DateFormat("EEEE")),
        MlDate(7, MlDate.Month.JANUARY, 1970).format(DateFormat("EEEE")),
        MlDate(8, MlDate.Month.JANUARY, 1970).format(DateFormat("EEEE")),
        MlDate(9, MlDate.Month.JANUARY, 1970).format(DateFormat("EEEE")),
        MlDate(10, MlDate.Month.JANUARY, 1970).format(DateFormat("EEEE"))
)


// DateTime extension functions.

fun MlDateTime.formatString(is24HoursMode: Boolean): String = formatString(
        if (is24HoursMode) MlTime.Format.HOUR_24 else MlTime.Format.HOUR_12)

fun MlDateTime.formatString(timeFormat: MlTime.Format): String =
        mlDate.formatString() + " " + mlTime.formatString(timeFormat)



fun MlDate.toMlDateTime(): MlDateTime = MlDateTime(this, MlTime(0, 0))

/**
 * A null argument yields the other one, and equal values return o1.
 */
inline fun <reified T: Comparable<T>> max(o1: T?, o2: T?): T? = when {
    o1 == null -> o2
    o2 == null -> o1
    o1 > o2 || o1 == o2 -> o1
    o1 < o2 -> o2
    else -> null
}

/**
 * For Java (RealTaskElement), which cannot call the reified form.
 */
fun max(o1: MlDateTime?, o2: MlDateTime?): MlDateTime? = max<MlDateTime>(o1, o2)



/**
 * Expects day.month.year with a 1-based month, as in "14.9.2020"; fewer than three parts or a
 * non-number throws.
 */
fun String.toMlDate(): MlDate {
    val dateParts: List<String> = split(".")
    return MlDate(dateParts[0].toInt(), MlDate.Month.fromIndex1(dateParts[1].toInt()), dateParts[2].toInt())
}
