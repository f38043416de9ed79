package com.evsafen.android.utils

/**
 * Keeps the errors recorded while the app runs, for the debug error log screen.
 */
class LogHolder {

    data class Entry(
            val file: String,
            val line: Int,
            val time: Long,
            val message: String)

    private val errors = ArrayList<Entry>()

    @Synchronized
    fun add(entry: Entry) {
        errors.add(entry)
    }

    /**
     * A copy, so the list shown does not change under the reader.
     */
    @Synchronized
    fun get(): List<Entry> = ArrayList(errors)
}
