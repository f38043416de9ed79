package com.evsafen.android.models

/**
 * Which days of the periodicity a schedule falls on. [value] names the string resource
 * "info.text.repeat.<value>" (NONE has no text).
 */
enum class RepeatType(val value: String) {
    NONE("none"),
    DAILY_INCLUDE("daily_include"),
    DAILY_EXCLUDE("daily_exclude"),
    WEEKLY_EACH("weekly_each"),
    /**
     * The values here differ from the constant names, so resource keys follow value, not name.
     */
    MONTHLY_FIRST_DAY("monthly_first"),
    MONTHLY_LAST_DAY("monthly_last"),
    MONTHLY_SPEC_DAY("monthly_spec_day"),
    YEARLY_IN_MONTH("yearly_in_month")
}
