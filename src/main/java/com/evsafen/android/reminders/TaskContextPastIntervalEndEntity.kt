/*
 * Realm-persisted pairing of a task id with a Long interval end value.
 */
package com.evsafen.android.reminders

import io.realm.RealmObject

open class TaskContextPastIntervalEndEntity: RealmObject() {
    var taskId: String = ""
    var intervalEnd: Long = 0
}
