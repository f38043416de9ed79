/*
 * Contract for showing a reminder snackbar for a task, placed on a given root view and told
 * whether a floating action button is present.
 */
package com.evsafen.android.reminders

import android.app.Activity
import android.view.View
import com.evsafen.android.models.entities.TaskEntity

interface IReminderManager {
    fun showSnackBarRemind(activity: Activity, task: TaskEntity, snackBarRoot: View, hasFab: Boolean)
}
