/*
 * Keeps reminder state in two stores: a Realm file with scheduled reminder rows and per-task
 * interval ends, and private shared preferences with two notification-failure timestamps. Writes
 * go through localRealmTransaction, which opens the Realm, runs the block inside a transaction and
 * closes it. Reads open the same configuration themselves, copy the results into plain values,
 * then close. Scheduled reminders are stored one row per record and read back either for one time
 * or grouped by time. clear wipes every Realm row and resets both timestamps.
 */
package com.evsafen.android.reminders

import android.content.SharedPreferences

import androidx.core.content.edit

import com.evsafen.android.date.MlDateTime
import com.evsafen.android.extensions.getPrivateSharedPreferences
import com.evsafen.android.utils.Utils

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.kotlin.createObject
import io.realm.kotlin.delete
import io.realm.kotlin.where

object RemindersLocalStorage: IRemindersLocalStorage {

    /**
     * Opens the reminders Realm, which is deleted and recreated whenever its schema needs
     * migration. If the thread already has a transaction open, begin and commit are left to the
     * outer call and the block joins that transaction. This happens when
     * clearIntervalsForOtherTasks calls clearIntervalEndForTask.
     */
    fun localRealmTransaction(block: (Realm) -> Unit) {
        with(Realm.getInstance(RealmConfiguration.Builder().apply {
            modules(RemindersRealmModule())
            deleteRealmIfMigrationNeeded()
            name("reminders_local_storage.realm")
        }.build())) {
            val isInTransaction = isInTransaction

            if (!isInTransaction) beginTransaction()
            block.invoke(this)
            if (!isInTransaction) commitTransaction()

            close()
        }
    }

    /**
     * Creates one row per record, each with a fresh id from Utils.nextId(). The stored time comes
     * from each record's timeStamp, not from the scheduledTime argument.
     */
    override fun saveScheduledRemind(scheduledTime: Long, reminders: List<ReminderRecord>) {
        localRealmTransaction { localRealm ->
            reminders.forEach {
                with(it) {
                    with(localRealm.createObject<ScheduledReminderEntity>(Utils.nextId())) {
                        this.taskId = entityId
                        this.scheduledTime = it.timeStamp
                        this.reminderTypeCode = reminderType.code
                        this.source = it.source.code
                    }
                }
            }
        }
    }

    override fun getScheduledRemindersOnTime(scheduledTime: Long): List<ReminderRecord> {
        return with(Realm.getInstance(RealmConfiguration.Builder().apply {
            modules(RemindersRealmModule())
            deleteRealmIfMigrationNeeded()
            name("reminders_local_storage.realm")
        }.build())) realm@{
            with(this.where<ScheduledReminderEntity>().equalTo("scheduledTime", scheduledTime).findAll()) {
                // Each managed row is copied into a ReminderRecord before the Realm is closed,
                // because rows cannot be read once it is closed. The result is an empty list when
                // no row has this time.
                buildList {
                    this@with.forEach { scheduledReminder ->
                        add(ReminderRecord(scheduledTime, scheduledReminder.taskId, ReminderSource.from(scheduledReminder.source), ReminderType.from(scheduledReminder.reminderTypeCode)))
                    }
                }.apply { this@realm.close() }
            }
        }
    }

    override fun getAllScheduledReminders(): Map<Long, List<ReminderRecord>> {
        return with(Realm.getInstance(RealmConfiguration.Builder().apply {
            modules(RemindersRealmModule())
            deleteRealmIfMigrationNeeded()
            name("reminders_local_storage.realm")
        }.build())) realm@{
            with(this.where<ScheduledReminderEntity>().findAll()) {
                // Records are grouped by timestamp, so rows at 1000, 1000 and 2000 give {1000:
                // [two records], 2000: [one record]}. The Realm is closed only after grouping.
                buildList {
                    this@with.forEach { scheduledReminder ->
                        add(ReminderRecord(scheduledReminder.scheduledTime, scheduledReminder.taskId, ReminderSource.from(scheduledReminder.source), ReminderType.from(scheduledReminder.reminderTypeCode)))
                    }
                }.groupBy { it.timeStamp }.also { this@realm.close() }
            }
        }
    }

    override fun clearAllScheduledReminders() {
        localRealmTransaction { it.delete<ScheduledReminderEntity>() }
    }

    /**
     * Upsert keyed by taskId: when no row exists, one is created with taskId as its primary key;
     * otherwise its intervalEnd is overwritten.
     */
    override fun saveIntervalEndForTask(taskId: String, intervalEnd: Long) {
        localRealmTransaction { localRealm ->
            with(localRealm.where<TaskContextPastIntervalEndEntity>().equalTo("taskId", taskId).findFirst()) {
                if (this == null) {
                    with(localRealm.createObject<TaskContextPastIntervalEndEntity>(taskId)) {
                        this.intervalEnd = intervalEnd
                    }
                } else this.intervalEnd = intervalEnd
            }
        }
    }

    /**
     * Returns 0L when the task has no stored interval end.
     */
    override fun getIntervalEndForTask(taskId: String): Long {
        return with(Realm.getInstance(RealmConfiguration.Builder().apply {
            modules(RemindersRealmModule())
            deleteRealmIfMigrationNeeded()
            name("reminders_local_storage.realm")
        }.build())) {
            (this.where<TaskContextPastIntervalEndEntity>().equalTo("taskId", taskId).findFirst()?.intervalEnd ?: 0L).also {
                this.close()
            }
        }
    }

    override fun clearIntervalEndForTask(taskId: String) {
        localRealmTransaction { localRealm ->
            localRealm.where<TaskContextPastIntervalEndEntity>().equalTo("taskId", taskId).findFirst()?.deleteFromRealm()
        }
    }

    /**
     * Deletes every interval-end row whose taskId is not in tasksIds, so an empty list removes
     * them all. Each delete runs through clearIntervalEndForTask inside this transaction.
     */
    override fun clearIntervalsForOtherTasks(tasksIds: List<String>) {
        localRealmTransaction { localRealm ->
            localRealm.where<TaskContextPastIntervalEndEntity>().findAll().filterNot { tasksIds.contains(it.taskId) }.forEach { intervalEnd ->
                this@RemindersLocalStorage.clearIntervalEndForTask(intervalEnd.taskId)
            }
        }
    }

    /**
     * Fetched again on every access rather than cached.
     */
    val storage: SharedPreferences
        get() = getPrivateSharedPreferences("reminders_local_storage")

    override fun getLastNotificationFailureDateTime(): MlDateTime {
        return MlDateTime(storage.getLong("lastNotificationFailureDateTime", 0L))
    }

    override fun setLastNotificationFailureDateTime(date: MlDateTime) {
        storage.edit {
            putLong("lastNotificationFailureDateTime", date.timeStamp)
        }
    }

    override fun getNotificationFailureAcknowledgementDateTime(): MlDateTime {
        return MlDateTime(storage.getLong("notificationFailureAcknowledgementDateTime", 0L))
    }

    override fun setNotificationFailureAcknowledgementDateTime(date: MlDateTime) {
        storage.edit {
            putLong("notificationFailureAcknowledgementDateTime", date.timeStamp)
        }
    }

    /**
     * Removes all rows of every class in the Realm. Both failure timestamps are then set to
     * MlDateTime.start() rather than having their keys removed.
     */
    override fun clear() {
        localRealmTransaction { localRealm ->
            localRealm.deleteAll()
        }

        MlDateTime.start().apply {
            setLastNotificationFailureDateTime(this)
            setNotificationFailureAcknowledgementDateTime(this)
        }
    }
}
