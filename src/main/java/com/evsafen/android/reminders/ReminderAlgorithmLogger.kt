/*
 * Records each reminder scheduling run in memory as its time plus the records scheduled, in a list
 * that grows with no removal. getLog returns a copy of that list.
 */
package com.evsafen.android.reminders

import com.evsafen.android.date.MlDateTime

import java.util.ArrayList

object ReminderAlgorithmLogger {
    private val logList = mutableListOf<Data>()

    fun log(time: MlDateTime, scheduled: List<Record>) {
        logList.add(Data(
            time,
            scheduled
        ))
    }

    fun getLog(): List<Data> {
        return ArrayList(logList)
    }

    data class Record(
        val type: String,
        val title: String,
        val dateTime: MlDateTime
    )

    data class Data(
        val time: MlDateTime,
        val scheduled: List<Record>
    )
}
