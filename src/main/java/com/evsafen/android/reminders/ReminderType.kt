/*
 * Maps stored integer codes to reminder states; only NOTIFICATION counts as active.
 */
package com.evsafen.android.reminders

enum class ReminderType(val code: Int) {

    // -1 Not set, 0 means no reminder, 1 show notification
    NOT_SET(-1), NO_REMINDER(0), NOTIFICATION(1);

    fun isActive() : Boolean {
        return this == NOTIFICATION
    }

    fun isNotActive() : Boolean {
        return !isActive()
    }

    companion object {
        /**
         * Any code of 1 or more, such as 5, maps to NOTIFICATION; every negative code maps to
         * NOT_SET.
         */
        fun from(code: Int): ReminderType = when {
            code >= 1 -> NOTIFICATION
            code == 0 -> NO_REMINDER
            else -> NOT_SET //default
        }
    }
}
