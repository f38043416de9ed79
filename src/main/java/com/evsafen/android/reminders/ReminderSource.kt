/*
 * Maps stored integer codes to reminder sources; from returns HIDE_UNTIL for any unknown code,
 * such as 7.
 */
package com.evsafen.android.reminders

enum class ReminderSource(val code: Int) {

    // only "Hide until"
    HIDE_UNTIL(0),

    CONTEXTS(1);

    companion object {
        fun from(code: Int): ReminderSource = ReminderSource.values().find { it.code == code } ?: HIDE_UNTIL
    }
}
