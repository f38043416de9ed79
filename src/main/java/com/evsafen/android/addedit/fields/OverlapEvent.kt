package com.evsafen.android.addedit.fields

/**
 * @param type Determines what value was updated
 * @param value Current overlapping checked value.
 */
data class OverlapEvent(val type: Type, val value: Boolean) {
    /**
     * Tells which setting an OverlapEvent reports.
     */
    enum class Type { REPEAT_LOGIC, OFFSET }
}
