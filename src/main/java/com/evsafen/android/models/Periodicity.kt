package com.evsafen.android.models

/**
 * How often a schedule repeats, as offered in the repeat menu. [value] names the string resource
 * "info.text.repeat.<value>".
 */
enum class Periodicity(val value: String) {
    /**
     * Renaming a value changes which string resource is looked up.
     */
    DAILY("daily"),
    WEEKLY("weekly"),
    MONTHLY("monthly"),
    YEARLY("yearly"),
    EVERY_N_DAYS("every_n_days"),
    EVERY_N_MONTHS("every_n_months"),
    SPEC_DAYS("spec_days"),
    SPEC_MONTHS("spec_months")
}
