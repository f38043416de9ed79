/*
 * Contract for storing reminder state. It holds lists of reminder records grouped under a Long
 * time, Long interval ends keyed by string task id, and two MlDateTime values: the last
 * notification failure and its acknowledgement.
 */
package com.evsafen.android.reminders

import com.evsafen.android.date.MlDateTime

interface IRemindersLocalStorage {

    fun getAllScheduledReminders(): Map<Long, List<ReminderRecord>>
    fun getScheduledRemindersOnTime(time: Long): List<ReminderRecord>
    fun clearIntervalsForOtherTasks(keepTaskIds: List<String>)
    fun getIntervalEndForTask(id: String): Long
    fun clearIntervalEndForTask(id: String)
    fun saveScheduledRemind(remindTime: Long, reminders: List<ReminderRecord>)
    fun clearAllScheduledReminders()
    fun saveIntervalEndForTask(id: String, intervalEnd: Long)
    fun getLastNotificationFailureDateTime(): MlDateTime
    fun getNotificationFailureAcknowledgementDateTime(): MlDateTime
    fun setLastNotificationFailureDateTime(dateTime: MlDateTime)
    fun setNotificationFailureAcknowledgementDateTime(dateTime: MlDateTime)
    fun clear()
}
