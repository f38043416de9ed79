/*
 * Limits the reminders Realm schema to the three entity classes listed below.
 */
package com.evsafen.android.reminders

import io.realm.annotations.RealmModule

@RealmModule(classes = [
    LastRemindDateEntity::class,
    TaskContextPastIntervalEndEntity::class,
    ScheduledReminderEntity::class
])
open class RemindersRealmModule
