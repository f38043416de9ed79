/*
 * Immutable event carrying only a task id, with value-based equality from the data class.
 */
package com.evsafen.android.reminders

data class SnackBarRemindEvent(val taskId: String)
