/*
 * Which weekend days are highlighted. OFF means none are.
 */
package com.evsafen.android.utils

enum class WeekendHighlight {
    SATURDAY_AND_SUNDAY, SUNDAY, OFF
}
