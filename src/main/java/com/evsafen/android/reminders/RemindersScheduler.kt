/*
 * Sets and cancels exact wake-up alarms that deliver a scheduled time to RemindersReceiver. All
 * alarms share request code 227, so they are told apart by the intent action, which is set to the
 * timestamp string. Two different times give two alarms, while setting the same time twice
 * replaces the first alarm.
 */
package com.evsafen.android.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent

import com.evsafen.android.date.MlDateTime
import com.evsafen.android.extensions.Manager
import com.evsafen.android.extensions.apiAfter
import com.evsafen.android.extensions.appContext

object RemindersScheduler {

    fun scheduleReminder(mlDateTime: MlDateTime) {
        getReminderIntent(mlDateTime, true).also { intent ->
            if (apiAfter(23)) {
                Manager.alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mlDateTime.systemTime, intent)
            } else Manager.alarm.setExact(AlarmManager.RTC_WAKEUP, mlDateTime.systemTime, intent)
        }
    }

    fun cancelReminder(mlDateTime: MlDateTime) {
        // With FLAG_NO_CREATE no PendingIntent is made when none exists, so cancelling a time that
        // was never scheduled does nothing.
        getReminderIntent(mlDateTime, false)?.also(Manager.alarm::cancel)
    }

    fun getReminderIntent(mlDateTime: MlDateTime, createIfNeeded: Boolean): PendingIntent? {
        return PendingIntent.getBroadcast(appContext, 227, Intent(appContext, RemindersReceiver::class.java).apply {
            action = mlDateTime.timeStamp.toString()
            putExtra("scheduled_time", mlDateTime.timeStamp)
        }, if (createIfNeeded) 0 else PendingIntent.FLAG_NO_CREATE)
    }
}
