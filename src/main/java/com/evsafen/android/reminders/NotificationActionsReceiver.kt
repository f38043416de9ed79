package com.evsafen.android.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.realmTransaction
import com.evsafen.android.extensions.withRealm

/**
 * Listens to user interaction Actions in system notifications, like complete or remind in 30 minutes.
 */
class NotificationActionsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        // The id is resolved before the action runs, so a schedule-based occurrence becomes a
        // concrete task that complete and remind30Minutes can change.
        val taskId = getRealTaskId(intent)
        when (intent.action) {
            "com.evsafen.android.reminders.COMPLETE" -> {
                complete(taskId)
            }
            "com.evsafen.android.reminders.REMIND_30_MINUTES" -> {
                remind30Minutes(taskId)
            }
        }
        // The notification is closed and the counter decremented even for an unknown action or an
        // unresolved task id.
        if (context != null) {
            val notificationId = intent.getIntExtra("notification_id", -1)
            NotificationsManager.closeNotification(notificationId)
            NotificationsManager.showedNotifications -= 1
        }
    }

    fun getRealTaskId(intent: Intent): String? {
        val idFromIntent = intent.getStringExtra("task_id") ?: return null
        //Check if it is a real task id.
        //If it is a virtual id (based on a schedule), get the virtual date if it exists and make the task concrete.
        //Otherwise return null.
        val realTaskId = withRealm { DataStorage.getTaskById(this, idFromIntent)?.id() }
        if (realTaskId != null) {
            //This is a real task.
            return realTaskId
        }
        // This is a virtual task.
        val scheduleId = withRealm { DataStorage.getScheduleById(this, idFromIntent)?.id() } ?: return null
        // -1 means the intent carried no virtual date. Without a date the occurrence cannot be
        // made concrete, so null is returned and no action is applied.
        val virtualDateTime = intent.getLongExtra("virtual_task_date", -1)
        if (virtualDateTime != -1L) {
            val virtualDate = MlDateTime(virtualDateTime).mlDate
            return devirtualize(scheduleId, virtualDate)
        }
        return null
    }

    fun devirtualize(scheduleId: String, date: MlDate): String {
        return withRealm {
            // Realm does not allow nested transactions, so an already open one is reused and only
            // a transaction started here is committed here.
            val inTransaction = isInTransaction
            if (!inTransaction) beginTransaction()
            //from here it is a single realm transaction.
            val scheduleEntity = DataStorage.getScheduleById(this, scheduleId)
            if (scheduleEntity == null) {
                return@withRealm scheduleId
            }

            //Exclude schedule
            val exclusion = DataStorage.createExclusion(this, date)
            scheduleEntity.addExclusion(this, exclusion)

            //Create task
            val taskEntity = DataStorage.createTask(this, scheduleEntity, date)
            copyToRealmOrUpdate(taskEntity)

            //Add to box
            val boxId = scheduleEntity.box.id()
            val box = DataStorage.getBoxById(this, boxId)
            // If the box no longer exists, the task is still created but is not added to any box.
            box?.addTask(this, taskEntity)
            if (!inTransaction) commitTransaction()
            // The id returned is the new concrete task's id, not the schedule's.
            taskEntity.id()
        }
    }

    fun complete(taskId: String?) {
        if (taskId == null) return
        realmTransaction {
            val task = DataStorage.getTaskById(this, taskId)
            task.isCompleted = true
            val instant = MlDateTime.now()
            task.lastCompletion = instant.timeStamp
            task.lastModification = instant.timeStamp
        }
        // Reminders are recalculated after the commit so they reflect the completed state.
        RemindersAlgorithm.run()
    }

    fun remind30Minutes(taskId: String?) {
        if (taskId == null) return
        realmTransaction {
            val task = DataStorage.getTaskById(this, taskId)
            // Snooze time is counted from the moment the action is received, not from the original
            // remind time.
            task.snoozeToMinutesFromNow(30)
            val instant = MlDateTime.now()
            task.lastModification = instant.timeStamp
        }
        RemindersAlgorithm.run()
    }

    companion object NotificationActions
}
