/*
 * Clock display formats: a 12-hour and a 24-hour clock.
 */
package com.evsafen.android.utils

enum class TimeFormat {
    HOUR_12,
    @Suppress("unused")
    HOUR_24
}
