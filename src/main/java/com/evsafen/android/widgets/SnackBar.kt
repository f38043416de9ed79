package com.evsafen.android.widgets

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * Snackbar helpers.
 */
object SnackBar {

    fun showReminder(
        activity: Activity,
        view: View,
        text: String,
        dismissible: Boolean,
        reminderOn: Boolean,
        onReminderChange: (Boolean) -> Unit
    ) {
        // LENGTH_INDEFINITE keeps it on screen until it is dismissed or closed in code.
        val snackBar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE)
        config(snackBar, dismissible)
        setReminderIcon(snackBar, activity, text, reminderOn, onReminderChange)
        snackBar.show()
    }

}
