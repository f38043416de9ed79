package com.evsafen.android.jobs

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.evsafen.android.AppTestRunner
import com.evsafen.android.StartAppTest
import com.evsafen.android.db.RealmManager
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.reminders.NotificationActionsReceiver
import com.evsafen.android.reminders.ReminderType
import com.evsafen.android.reminders.RemindersAlgorithm
import com.evsafen.android.reminders.RemindersReceiver
import com.evsafen.android.utils.Utils
import io.realm.Realm
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

/** A hide-until reminder becomes an alarm, the alarm a notification, its action completes the task. */
@RunWith(AppTestRunner::class)
class RemindersJobTest {

    /** Realms that an earlier test's screens left open in RealmManager belong to that test's app. */
    @Before
    fun forgetEarlierRealms() = RealmManager.mStore.clear()

    @After
    fun tearDown() {
        // Koin refuses a second start, so the next test's app needs this.
        stopKoin()
    }

    @Test
    fun hiddenTaskWithReminderGetsAnAlarmANotificationAndCompletes() {
        StartAppTest.start()
        // Lets the start's own reminders run (500 ms after the start) end before the task is added
        Thread.sleep(1000)
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Two hours ahead, so the hide-until time is still in the future when the alarm is set.
        val at = MlDateTime.now().shiftHour(2)
        // This id is kept to read the task back once the action has run.
        val id = Utils.nextId()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                val task = it.createObject(TaskEntity::class.java, id)
                task.title = "Call the plumber"
                // Hide-until takes this flag as well as a date and a time.
                task.setHideUntilPresent(true)
                task.hideUntilDate = at.mlDate
                task.hideUntilTime = at.mlTime
                task.huReminder = ReminderType.NOTIFICATION
                DataStorage.getDefaultBox(it).addTask(it, task)
            }
        }
        // runBlocking returns only once the run has ended, so its alarms are set before they are
        // read.
        runBlocking { RemindersAlgorithm.runAlgorithm(true) }

        // The alarm is set for the hide-until time and points to RemindersReceiver
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.component?.className == RemindersReceiver::class.java.name }
        val alarmIntent = shadowOf(alarm.operation).savedIntent
        // A missing extra reads 0 and fails the check below.
        val time = alarmIntent.getLongExtra("scheduled_time", 0L)
        assertEquals(MlDateTime(at.mlDate, at.mlTime).timeStamp, time)

        // At the alarm a notification with the task's title is posted
        RemindersReceiver().onReceive(context, alarmIntent)
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // single fails on zero or on two notifications with this title.
        val notification = notifications.single { it.extras.getString(NotificationCompat.EXTRA_TITLE) == "Call the plumber" }

        // Its "complete" action completes the task
        val complete = notification.actions.single { it.title == context.getString(com.evsafen.android.R.string.info_action_reminder_notification_complete) }
        val completeIntent = shadowOf(complete.actionIntent).savedIntent
        assertEquals(NotificationActionsReceiver::class.java.name, completeIntent.component?.className)
        // Notification actions are not tapped here, so the receiver is called by hand with the
        // action's intent.
        NotificationActionsReceiver().onReceive(context, completeIntent)
        shadowOf(Looper.getMainLooper()).idle()
        Realm.getDefaultInstance().use { realm ->
            val task = DataStorage.getTaskById(realm, id)
            assertNotNull(task)
            assertTrue(task.isCompleted)
        }
        // Lets the reminders run that the action started (500 ms later) end within this test
        Thread.sleep(1500)
    }
}
