package com.evsafen.android.utils

object ScheduleUtils {

    /**
     * Puts the offset as "1 day" or "N days" in the first placeholder of format and the rest in
     * the following ones, e.g. ("%s %s", 3, "before.") gives "3 days before.".
     */
    @JvmStatic
    fun formatOffset(format: String, offsetDays: Int, vararg rest: Any?): String {
        val offset = if (offsetDays == 1) "$offsetDays day" else "$offsetDays days"
        return String.format(format, offset, *rest)
    }
}
