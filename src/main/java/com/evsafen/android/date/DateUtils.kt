/*
 * Compares MlDate values while tolerating null: ordering, the later date, and the whole-day gap
 * between two dates.
 */
package com.evsafen.android.date

/**
 * A null date sorts before any non-null date; two nulls count as equal.
 */
fun compare(date1: MlDate?, date2: MlDate?): Int = if (date1 != null && date2 != null) {
    date1.compareTo(date2)
}
else if (date1 != null && date2 == null) {
    1
}
else if (date1 == null && date2 != null) {
    -1
}
else 0

fun maxDate(date1: MlDate?, date2: MlDate?): MlDate? = if (date1 != null && date2 != null) {
    // Equal timestamps return date2.
    if (date1.timeStamp > date2.timeStamp) date1 else date2
} else if (date1 != null && date2 == null) {
    date1
} else if (date1 == null && date2 == null) {
    null
} else {
    date2
}

fun daysDifference(date1: MlDate?, date2: MlDate?): Long = if (date1 != null && date2 != null) {
    // timeStamp is treated as milliseconds and the day count is truncated; when only one date is
    // given, its own timestamp is converted to days.
    Math.abs(date1.timeStamp - date2.timeStamp) / (24 * 60 * 60 * 1000)
} else if (date1 != null && date2 == null) {
    date1.timeStamp / (24 * 60 * 60 * 1000)
} else if (date1 == null && date2 != null) {
    date2.timeStamp / (24 * 60 * 60 * 1000)
} else
    0
