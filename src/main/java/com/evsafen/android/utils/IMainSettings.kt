package com.evsafen.android.utils

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlTime
import com.evsafen.android.reminders.ReminderType

/**
 * The user's general settings; SettingsUtils.Main is the implementation.
 */
interface IMainSettings {
    val defaultStartDay: MlDate.DayOfWeek
    fun isStartDayOfTheWeekSunday(): Boolean
    var startDay: MlDate.DayOfWeek
    var weekend: WeekendHighlight
    val defaultTimeFormat: TimeFormat
    val isTimeFormat24: Boolean
    var timeFormat: TimeFormat
    var distanceUnits: DistanceUnits
    var quietHoursActive: Boolean
    var quietHoursFrom: MlTime
    var quietHoursTo: MlTime
    var defaultReminder: ReminderType
    var soundTaskCompletion: Boolean
    var soundNotifications: Boolean
}
