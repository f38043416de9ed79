/*
 * Handles the alarm broadcasts set by RemindersScheduler. It reads the scheduled time from the
 * intent, loads the reminder records stored for that time and posts a notification for each
 * NOTIFICATION record. It then runs RemindersAlgorithm with geofence scheduling. A notification is
 * posted only when the permission is granted; otherwise the failure time is saved to local
 * storage. Task lookup prefers a stored task and falls back to a schedule turned into a virtual
 * task for today.
 */
package com.evsafen.android.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.models.list.RealTaskElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.permissions.PermissionManager
import com.evsafen.android.utils.TaskUtils

import io.realm.Realm

import org.koin.core.KoinComponent
import org.koin.core.get

class RemindersReceiver: BroadcastReceiver(), KoinComponent {

    // Resolved on first use: a receiver may be built before the application has started Koin.
    val remindersLocalStorage: IRemindersLocalStorage by lazy { get<IRemindersLocalStorage>() }

    override fun onReceive(context: Context?, intent: Intent?) {
        val scheduledTime = intent?.getLongExtra("scheduled_time", 0L)

        // Handling stops when the intent is missing or the extra is absent or 0, because 0 is the
        // default read back.
        if (scheduledTime == null || scheduledTime == 0L) return

        val reminderRecords = remindersLocalStorage.getScheduledRemindersOnTime(scheduledTime)
        // The algorithm is not rerun when there is no context or nothing was stored for this time.
        if (context == null || reminderRecords.isEmpty()) return

        // Processing notifications
        reminderRecords.filter { it.reminderType == ReminderType.NOTIFICATION }.forEach { record ->
            spawnNotification(context, record.entityId)
        }
        RemindersAlgorithm.run(scheduleGeofences = true)
    }

    fun spawnNotification(context: Context, id: String) {
        if (PermissionManager.isPermissionGranted(CrossPlatformPermission.NOTIFICATIONS)) {
            withRealm { localRealm ->
                getTaskElementById(localRealm, id)?.let { taskElement ->
                    NotificationsManager.normalNotification(context, taskElement)
                }
            }
        } else remindersLocalStorage.setLastNotificationFailureDateTime(MlDateTime.now())
    }

    /**
     * A task with this id takes priority over a schedule with the same id. The result is null when
     * neither exists.
     */
    fun getTaskElementById(localRealm: Realm, id: String): TaskElement? {
        DataStorage.getTaskById(localRealm, id).also { realTask ->
            DataStorage.getScheduleById(localRealm, id).also { schedule ->
                return when {
                    realTask != null -> {
                        RealTaskElement.fromTaskEntity(realTask)
                    }
                    schedule != null -> {
                        TaskUtils.getVirtualTask(schedule, MlDate.today())
                    }
                    else -> null
                }
            }
        }
    }
}
