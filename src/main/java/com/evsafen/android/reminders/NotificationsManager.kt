/*
 * Posts reminder notifications for task elements and keeps a count of how many it has shown.
 * normalNotification first posts a group summary, then posts one notification per task whose id is
 * the hash of the task id. That id also serves as the request code for the notification's delete,
 * complete and snooze broadcasts. notify wakes the screen and, on API 26+, creates both the loud
 * and quiet channels before every post, while notificationBuilder picks one of those two channel
 * ids. The subtext path is read from Realm through withRealm, and showedNotifications cancels the
 * summary once it reaches zero.
 */
package com.evsafen.android.reminders

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.date.formatFullString
import com.evsafen.android.date.formatString
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.Manager
import com.evsafen.android.extensions.appContext
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.models.list.RealTaskElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.models.list.VirtualTaskElement
import com.evsafen.android.utils.DateUtils
import com.evsafen.android.utils.IMainSettings

import io.realm.Realm

import kotlin.math.max

import org.koin.core.KoinComponent

object NotificationsManager : KoinComponent {

    /**
     * Settings are resolved from the Koin root scope on first access, not when the object is
     * initialised.
     */
    private val rootScope = getKoin().rootScope
    val settings: IMainSettings by lazy { rootScope.get<IMainSettings>() }

    /**
     * The summary notification always uses this fixed id, so reposting it replaces the previous
     * summary and the counter setter can cancel it by id.
     */
    const val SUMMARY_NOTIFICATION_ID = -1245803576
    /**
     * After no initial delay, this pattern alternates 500 ms on and 1646 ms off twelve times; the
     * channels and the builder share it.
     */
    private val vibration = longArrayOf(
        0, // Start immediately
        500, 1646,500,1646,500,1646,500,1646,500,1646,500,1646,500,1646,500,1646,500,1646,500,1646,500,1646,500,1646
    )

    var showedNotifications = 0
        set(value) {
            // Clamping keeps the count from going negative, so decrementing from 0 leaves it at 0.
            val newValue = max(value,0)
            if (newValue == 0)
                // This cancel runs on every assignment of zero or below, even when the count was
                // already 0.
                NotificationsManager.closeNotification(SUMMARY_NOTIFICATION_ID)
            field = newValue
        }

    fun notify(id: Int, notification: Notification) {
        wakeUpScreen()
        Manager.notification.apply {
            // Android keeps a channel's sound, vibration and importance from its first creation,
            // so repeating this on each post only refreshes the name and description.
            if (Build.VERSION.SDK_INT >= 26) {
                val audioAttributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()

                // Create main channel for notifications
                val notificationChannel = NotificationChannel(
                    "reminders",
                    getResString(R.string.info_action_reminder_notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationChannel.description = "reminders"
                notificationChannel.setSound(soundUri, audioAttributes)
                notificationChannel.vibrationPattern = vibration
                // These two channel ids must match the ones notificationBuilder chooses between,
                // or posted notifications will have no existing channel.
                createNotificationChannel(notificationChannel)

                // Create low priority channel for notifications
                val quietNotificationChannel = NotificationChannel(
                    "reminders_low",
                    getResString(R.string.info_action_reminder_notification_quiet_channel),
                    NotificationManager.IMPORTANCE_LOW
                )
                quietNotificationChannel.description = "reminders_low"
                quietNotificationChannel.setSound(soundUri, audioAttributes)
                quietNotificationChannel.vibrationPattern = vibration
                createNotificationChannel(quietNotificationChannel)
            }
            notify(id, notification)
        }
    }

    fun closeNotification(id: Int) {
        Manager.notification.cancel(id)
    }

    fun wakeUpScreen() {
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The 5000 ms timeout releases the wake lock automatically, so no release call is needed.
        pm.newWakeLock(
            PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
            "com.evsafen.android.reminders.alarm:LOC_REP_TASK"
        ).acquire(5000)
    }

    /**
     * When sound is off this is null, which leaves the channel or notification without a custom
     * sound.
     */
    val soundUri: Uri?
            get() = if (settings.soundNotifications) {
                Uri.parse("android.resource://" + appContext.packageName + "/" + R.raw.foolishly)
            } else {
                null
            }

    /**
     * The summary is built with the same builder as the task notifications, so it joins their
     * group and picks the same channel.
     */
    fun initSummaryNotification(context: Context): Notification {
        return notificationBuilder(context).apply {
            setGroupSummary(true)
        }.build()
    }

    fun normalNotification(context: Context, task: TaskElement) {
        val summaryNotification = initSummaryNotification(context)
        notify(SUMMARY_NOTIFICATION_ID, summaryNotification)

        // Because the id comes from hashing the task id, a repeat reminder for the same task
        // replaces its earlier notification.
        val notificationId = task.id().hashCode()
        val notification = notificationBuilder(context).apply {
            setSubText(generateTaskPath(task))
            setContentTitle(task.title)
            generateTaskDueDateTime(task)?.let { body ->
                setContentText(getResString(R.string.info_text_due) + " " + body)
            }
            setContentIntent(createNotificationBodyIntent(context, task))
            // Dismissing the notification also reaches the receiver, with the CANCEL action.
            setDeleteIntent(
                createNotificationActionIntent(
                    context,
                    notificationId,
                    "com.evsafen.android.reminders.CANCEL",
                    task
                )
            )
            addAction(
                R.drawable.ic_check_circle,
                getResString(R.string.info_action_reminder_notification_complete),
                createNotificationActionIntent(
                    context,
                    notificationId,
                    "com.evsafen.android.reminders.COMPLETE",
                    task
                )
            )
            addAction(
                R.drawable.ic_later_today,
                getResString(R.string.info_action_reminder_notification_remind_30_minutes),
                createNotificationActionIntent(
                    context,
                    notificationId,
                    "com.evsafen.android.reminders.REMIND_30_MINUTES",
                    task
                )
            )
        }.build()
        notify(notificationId, notification)
        // The count goes up on every post, including one that replaced an existing notification
        // for the same task.
        showedNotifications++
    }

    fun createNotificationBodyIntent(context: Context, element: TaskElement): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "com.evsafen.android.reminders.NOTIFICATION_REMINDER_TASK"
            putExtra("task_id", element.id())
        }
        // Request code per task, so each notification keeps its own task id extra
        return PendingIntent.getActivity(
            context,
            element.id().hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * All three actions of one notification share notificationId as their request code. They
     * remain separate PendingIntents because their action strings differ, and FLAG_UPDATE_CURRENT
     * refreshes their extras.
     */
    fun createNotificationActionIntent(context: Context, notificationId: Int, action: String, element: TaskElement?): PendingIntent {
        val intent = Intent(context, NotificationActionsReceiver::class.java).apply {
            this.action = action
            putExtra("notification_id", notificationId)
            element?.let {
                putExtra("task_id", it.id())
                (it as? VirtualTaskElement)?.let { virtualTask ->
                    (virtualTask.dueDate ?: virtualTask.hideUntilDate)?.let {
                        putExtra("virtual_task_date", it.timeStamp)
                    }
                }
            }
        }
        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun notificationBuilder(context: Context): NotificationCompat.Builder {
        return NotificationCompat.Builder(
            context,
            if (settings.soundNotifications && !DateUtils.isNowQuietHours()) "reminders" else "reminders_low"
        ).apply {
            setColor(getResColor(R.color.colorPrimary))

            // Priority, sound and vibration on the builder take effect on devices below API 26,
            // where channels do not exist.
            priority = Notification.PRIORITY_DEFAULT
            setAutoCancel(true)

            color = getResColor(R.color.notification)
            setSmallIcon(R.drawable.ic_ml_notification)
            setShowWhen(false)
            setSound(soundUri)
            setVibrate(vibration)
            setGroup("com.evsafen.android.reminders.TASK")

        }
    }

    fun generateTaskPath(element: TaskElement): String = withRealm {
        val id = element.id()
        // Real tasks are looked up by id, virtual ones by their schedule's id, and any other
        // element falls back to the default box name.
        return@withRealm when(element) {
            is RealTaskElement -> generateTaskPath(this, DataStorage.getTaskById(this, id), true)
            is VirtualTaskElement -> generateSchedulePath(this, DataStorage.getScheduleById(this, id))
            else -> DataStorage.getDefaultBox(this).name
        }
    }

    /**
     * This recursion climbs parent links to the box and appends the title of every ancestor, but
     * not the starting task's own title. For example, task T under parent P in box "Work" yields
     * "Work > P", while a top-level task yields just "Work".
     */
    fun generateTaskPath(realm: Realm, entity: TaskEntity, isParent: Boolean): String {
        val parentTask = entity.parentTask
        val box = entity.box

        return (when {
            parentTask != null -> generateTaskPath(realm, parentTask, false)
            box != null -> box.name
            else -> DataStorage.getDefaultBox(realm).name
        }) + (if (isParent) "" else (" > " + entity.title))
    }

    fun generateSchedulePath(realm: Realm, entity: ScheduleEntity): String {
        // A schedule with no box falls back to the default box name.
        return (entity.box?.name
                ?: DataStorage.getDefaultBox(realm).name)
    }

    fun generateTaskDueDateTime(element: TaskElement): String? {
        val date = element.dueDate
        if (date != null) {
            val time = element.dueTime
            val dateFormatted = date.formatFullString()
            val timeFormatted = time?.formatString(settings.isTimeFormat24)
            // The time is added only when it is set and is not minute 0 of the day. For example, a
            // due time of 00:00 shows the date alone, and 14:30 shows "date, 14:30".
            return if (time != null && time.minutesFromDayStart != 0)
                    "$dateFormatted, $timeFormatted"
                else
                    dateFormatted
        } else
            return null
    }

}
