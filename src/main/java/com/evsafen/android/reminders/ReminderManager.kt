/*
 * Sets up reminder processing at startup and shows a snackbar that turns a task's reminder on or
 * off. init enqueues the background worker, runs RemindersAlgorithm once and registers a receiver
 * for reminder broadcasts. showSnackBarRemind builds the message from the task's hide-until time
 * and date. showSnackBar then stores the user's choice and reruns RemindersAlgorithm.
 */
package com.evsafen.android.reminders

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.view.View
import com.evsafen.android.R
import com.evsafen.android.TuskarrApplication
import com.evsafen.android.date.formatFullString
import com.evsafen.android.date.formatString
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.realmTransaction
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.permissions.PermissionManager
import com.evsafen.android.services.RemindersWorker
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.widgets.NewLineTextView
import com.evsafen.android.widgets.SnackBar
import org.koin.core.KoinComponent
import org.koin.core.inject

object ReminderManager : IReminderManager, KoinComponent {

    val settings : IMainSettings by inject()

    fun init() {
        TuskarrApplication.instance.apply {
            RemindersWorker.Initializer.enqueueNewWork()

            RemindersAlgorithm.run()

            val receiver = NotificationActionsReceiver()
            val filter = IntentFilter("android.intent.action.REMINDER_RECEIVED")
            // On TIRAMISU and later the receiver is registered as not exported, so only broadcasts
            // from this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(receiver, filter)
            }
        }
    }

    override fun showSnackBarRemind(
        activity: Activity,
        task: TaskEntity,
        view: View,
        hasFab: Boolean
    ) {

        // The prefix is followed by a space and NewLineTextView's invisible separator (U+2063).
        val stringBuilder =
            StringBuilder(getResString(R.string.info_text_reminders_snackbar_remind_start))

        stringBuilder.append(" ${NewLineTextView.INVISIBLE_SEPARATOR}")

        val time = task.hideUntilTime
        // Zero minutes from day start counts as no time and is left out; otherwise the time is
        // followed by ", " before the date.
        if (time != null && time.minutesFromDayStart != 0) {
            stringBuilder.append(time.formatString(settings.isTimeFormat24))
            stringBuilder.append(", ")
        }

        val date = task.hideUntilDate
        if (date != null) {
            stringBuilder.append(date.formatFullString())
        }

        // A period is added only when the text does not already end with one, such as a date that
        // ends in a period.
        if (!stringBuilder.endsWith(".")) {
            stringBuilder.append(".")
        }

        showSnackBar(activity, view, hasFab, task, stringBuilder.toString())
    }

    fun showSnackBar(
        activity: Activity,
        view: View,
        hasFab: Boolean,
        entity: TaskEntity,
        text: String
    ) {

        // The toggle starts checked only when the reminder is NOTIFICATION; the callback gets the
        // user's new choice.
        SnackBar.showReminder(
            activity, view,
            text,
            hasFab,
            entity.huReminder.isActive()
        ) { isChecked ->

            if (isChecked) {
                // Only turning the reminder on records notification permission usage; turning it
                // off leaves the flag as it is.
                PermissionManager(activity).apply {
                    setPermissionUsageFlag(CrossPlatformPermission.NOTIFICATIONS, true)
                }
            }

            realmTransaction {
                // Unchecking stores NO_REMINDER, not NOT_SET, so the opt-out is explicit.
                entity.huReminder = if (isChecked) ReminderType.NOTIFICATION else ReminderType.NO_REMINDER
            }

            // Runs after the write so scheduling reflects the new type.
            RemindersAlgorithm.run()
        }
    }
}
