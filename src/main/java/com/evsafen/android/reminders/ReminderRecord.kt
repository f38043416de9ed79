package com.evsafen.android.reminders

/**
 * Holds one reminder entry: timestamp, entity id, producing source and reminder type.
 */
data class ReminderRecord (
        val timeStamp: Long,
        val entityId: String,
        val source: ReminderSource,
        val reminderType: ReminderType
)
