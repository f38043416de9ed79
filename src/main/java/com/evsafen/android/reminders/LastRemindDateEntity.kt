/*
 * Realm record per task id of the last reminder and context-sum times, both defaulting to the
 * epoch.
 */
package com.evsafen.android.reminders

import io.realm.RealmObject
import java.util.Date

open class LastRemindDateEntity : RealmObject() {
    var taskId: String = ""
    var lastRemindDateTime: Date = Date(0)
    var lastContextSumActiveDateTime: Date = Date(0)
    var contextSumState: Boolean = false
}
