/*
 * Holds a list of flag entries, each tagged scroll or modal with an optional reason; get exposes
 * the backing list itself.
 */
package com.evsafen.android.utils

class BackgroundServiceFlagsLogHolder {

    enum class Type {
        SCROLL,
        MODAL
    }

    data class Entry(
            val type: Type? = null,
            val reason: String? = null,
            val value: Boolean = false)

    private val errors = ArrayList<Entry>()

    fun get(): List<Entry> = errors
}
