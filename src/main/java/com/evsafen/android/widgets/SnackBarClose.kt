/*
 * Holds a deadline in epoch milliseconds for closing a snackbar; updateTime moves it to now plus a
 * delay, and needToClose turns true once it passes.
 */
package com.evsafen.android.widgets

import com.google.android.material.snackbar.Snackbar

data class SnackBarClose(
    val snackbar: Snackbar,
    var closeTime: Long = now + 3500  // closes 3.5 seconds from now by default
) {
    companion object {
        val now: Long
            get() = System.currentTimeMillis()
    }

    val needToClose: Boolean
        get() = closeTime < now

    fun updateTime(value: Long = 3500) {
        closeTime = now + value
    }
}
