/*
 * Realm-persisted record of one reminder, scheduled at a Long time for a task.
 */
package com.evsafen.android.reminders

import io.realm.RealmObject

open class ScheduledReminderEntity: RealmObject() {

    var id: String = ""
    var reminderTypeCode: Int = 0
    var scheduledTime: Long = 0
    var taskId: String = ""
    var source: Int = 0


}
