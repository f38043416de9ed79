/*
 * Keeps the app's settings in two stores. User-facing choices live on the Realm app entity as
 * small integer codes, while sound flags, debug flags and feature toggles live in the private
 * SharedPreferences file "settings". Each Realm-backed getter runs inside withRealm and each
 * setter inside realmTransaction, and both fetch the entity through DataStorage.getAppEntity on
 * every access, so no value is cached here. Each SharedPreferences property pairs a fixed key with
 * a default. Getters turn unrecognised stored codes into a fallback instead of throwing.
 */
package com.evsafen.android.utils

import android.content.SharedPreferences
import android.text.format.DateFormat

import androidx.core.content.edit

import com.evsafen.android.TuskarrApplication
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.appContext
import com.evsafen.android.extensions.getPrivateSharedPreferences
import com.evsafen.android.extensions.realmTransaction
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.reminders.ReminderType

import java.util.Calendar
import java.util.Locale

object SettingsUtils {

    /**
     * This is a computed getter, so the preferences are looked up again on each access rather than
     * held in a field.
     */
    val storage: SharedPreferences get() = getPrivateSharedPreferences("settings")

    object Main : IMainSettings {
        // Follows the current Calendar's first day of week. Only Sunday and Monday are kept; any
        // other first day, such as Saturday, becomes SUNDAY, as does a null default locale.
        override val defaultStartDay: MlDate.DayOfWeek
            get() {
                val hasLocale = Locale.getDefault() != null
                val startDayOfTheWeek: Int = Calendar.getInstance().firstDayOfWeek

                return if (!hasLocale) MlDate.DayOfWeek.SUNDAY else when (startDayOfTheWeek) {
                    Calendar.SUNDAY -> MlDate.DayOfWeek.SUNDAY
                    Calendar.MONDAY -> MlDate.DayOfWeek.MONDAY
                    else -> MlDate.DayOfWeek.SUNDAY // Default to SUNDAY
                }
            }

        // Goes through startDay, so each call reads the database.
        override fun isStartDayOfTheWeekSunday(): Boolean {
            return startDay == MlDate.DayOfWeek.SUNDAY
        }

        // Stored code 0 means Sunday and 1 means Monday. Any other code, such as 5, falls back to
        // defaultStartDay, which is recomputed from the locale on each read.
        override var startDay: MlDate.DayOfWeek
            get() = withRealm {
                val settings = DataStorage.getAppEntity(this)

                when (settings.settingStartDayOfTheWeek) {
                    0 -> MlDate.DayOfWeek.SUNDAY
                    1 -> MlDate.DayOfWeek.MONDAY
                    else -> defaultStartDay
                }
            }
            set(value) {
                realmTransaction {
                    val settings = DataStorage.getAppEntity(this)
                    // Any day other than Sunday or Monday, for example SATURDAY, throws here
                    // before the entity field is assigned.
                    val dbValue = when (value) {
                        MlDate.DayOfWeek.SUNDAY -> 0
                        MlDate.DayOfWeek.MONDAY -> 1
                        else -> throw IllegalArgumentException("Start Day of the Week can be only SUNDAY or MONDAY.")
                    }
                    settings.settingStartDayOfTheWeek = dbValue
                }
            }

        // Codes are 0 for Saturday and Sunday, 1 for Sunday only and 2 for off. Any unknown code
        // reads as SATURDAY_AND_SUNDAY.
        override var weekend: WeekendHighlight
            get() = withRealm {
                val settings = DataStorage.getAppEntity(this)

                when (settings.settingWeekendHighlight) {
                    0 -> WeekendHighlight.SATURDAY_AND_SUNDAY
                    1 -> WeekendHighlight.SUNDAY
                    2 -> WeekendHighlight.OFF
                    else -> WeekendHighlight.SATURDAY_AND_SUNDAY
                }
            }
            set(value) = realmTransaction {
                val settings = DataStorage.getAppEntity(this)
                // This when has no else, so adding a WeekendHighlight constant fails to compile
                // until it gets a code here; the getter also needs a matching branch.
                settings.settingWeekendHighlight = when (value) {
                    WeekendHighlight.SATURDAY_AND_SUNDAY -> 0
                    WeekendHighlight.SUNDAY -> 1
                    WeekendHighlight.OFF -> 2
                }
            }

        // Follows the system's 24-hour preference for the application context, not the stored
        // setting.
        override val defaultTimeFormat: TimeFormat
            get() { return if (DateFormat.is24HourFormat(appContext)) TimeFormat.HOUR_24 else TimeFormat.HOUR_12 }

        // Reads the stored timeFormat, so it hits the database each time.
        override val isTimeFormat24: Boolean
            get() { return (timeFormat == TimeFormat.HOUR_24) }

        // Code 0 is 24-hour and 1 is 12-hour. Any other code falls back to the system-derived
        // defaultTimeFormat.
        override var timeFormat: TimeFormat
            get() = withRealm {
                val settings = DataStorage.getAppEntity(this)

                when (settings.settingTimeFormat) {
                    0 -> TimeFormat.HOUR_24
                    1 -> TimeFormat.HOUR_12
                    else -> defaultTimeFormat
                }
            }
            set(value) = realmTransaction {
                val settings = DataStorage.getAppEntity(this)
                settings.settingTimeFormat = when (value) {
                    TimeFormat.HOUR_24 -> 0
                    TimeFormat.HOUR_12 -> 1
                }
            }

        // Code 0 is metric and 1 is imperial. Any other code also reads as METRIC.
        override var distanceUnits: DistanceUnits
            get() = withRealm {
                val settings = DataStorage.getAppEntity(this)

                when (settings.settingDistanceUnits) {
                    0 -> DistanceUnits.METRIC
                    1 -> DistanceUnits.IMPERIAL
                    else -> DistanceUnits.METRIC
                }
            }
            set(value) = realmTransaction {
                val settings = DataStorage.getAppEntity(this)
                settings.settingDistanceUnits = when (value) {
                    DistanceUnits.METRIC -> 0
                    DistanceUnits.IMPERIAL -> 1
                }
            }

        // Stored directly as a Boolean on the entity, so no code mapping or fallback applies.
        override var quietHoursActive: Boolean
            get() = withRealm {
                val settings = DataStorage.getAppEntity(this)
                settings.isSettingQuietHoursEnabled
            }
            set(value) = realmTransaction {
                val settings = DataStorage.getAppEntity(this)
                settings.isSettingQuietHoursEnabled = value
            }

        // The start time is stored as a single integer. It is rebuilt through the MlTime
        // constructor and written back from minutesFromDayStart, so those two must stay inverse to
        // each other.
        override var quietHoursFrom: MlTime
            get() = withRealm {
                val settings = DataStorage.getAppEntity(this)
                MlTime(settings.settingQuietHoursStartMinutes)
            }
            set(value) = realmTransaction {
                val settings = DataStorage.getAppEntity(this)
                settings.settingQuietHoursStartMinutes = value.minutesFromDayStart
            }

        // Uses the same integer encoding as quietHoursFrom, in its own entity field.
        override var quietHoursTo: MlTime
            get() = withRealm {
                val settings = DataStorage.getAppEntity(this)
                MlTime(settings.settingQuietHoursEndMinutes)
            }
            set(value) = realmTransaction {
                val settings = DataStorage.getAppEntity(this)
                settings.settingQuietHoursEndMinutes = value.minutesFromDayStart
            }

        // Code 0 is no reminder and 1 is notification. Any other code reads as NO_REMINDER.
        override var defaultReminder: ReminderType
            get() = withRealm {
                val settings = DataStorage.getAppEntity(this)
                when (settings.settingDefaultReminder) {
                    0 -> ReminderType.NO_REMINDER
                    1 -> ReminderType.NOTIFICATION
                    else -> ReminderType.NO_REMINDER
                }
            }
            set(value) = realmTransaction {
                val settings = DataStorage.getAppEntity(this)
                settings.settingDefaultReminder = when (value) {
                    // NOT_SET and NO_REMINDER share code 0, so a saved NOT_SET reads back as
                    // NO_REMINDER.
                    ReminderType.NOT_SET -> 0
                    ReminderType.NO_REMINDER -> 0
                    ReminderType.NOTIFICATION -> 1
                }
            }

        // Defaults to true when the key is absent. The androidx edit extension applies changes
        // without committing synchronously, so a read right after a write goes to the in-memory
        // preferences.
        override var soundTaskCompletion: Boolean
            get() = storage.getBoolean("sound_task_completion", true)
            set(value) = storage.edit { putBoolean("sound_task_completion", value) }

        // Same pattern as soundTaskCompletion, on its own key, with a default of true.
        override var soundNotifications: Boolean
            get() = storage.getBoolean("sound_notifications", true)
            set(value) = storage.edit { putBoolean("sound_notifications", value) }
    }

    /**
     * Debug values share the "settings" preferences file with the sound flags, so their keys must
     * not collide with those.
     */
    object Debug : IDebugSettings {
        // Falls back to no offset while the application is not initialized yet.
        override var offset: Int
            get() = if (TuskarrApplication.isInitialized) storage.getInt("offset", 0) else 0
            set(value) = storage.edit { putInt("offset", value) }

        /**
         * Defaults to 850 when the key has never been written.
         */
        override var dndDelay: Int
            get() = storage.getInt("dnd_delay", 850)
            set(value) = storage.edit { putInt("dnd_delay", value) }

        /**
         * Like the flags after it, this one defaults to false when its key is absent.
         */
        override var isColorize: Boolean
            get() = storage.getBoolean("colorize", false)
            set(value) = storage.edit { putBoolean("colorize", value) }

        override var showHideUntil: Boolean
            get() = storage.getBoolean("show_hide_until", false)
            set(value) = storage.edit { putBoolean("show_hide_until", value) }

        override var isDebugServer: Boolean
            get() = storage.getBoolean("debug_server", false)
            set(value) = storage.edit { putBoolean("debug_server", value) }

        override var showExclusion: Boolean
            get() = storage.getBoolean("show_exclusion", false)
            set(value) = storage.edit { putBoolean("show_exclusion", value) }

        override var isWunderlistImport: Boolean
            get() = storage.getBoolean("wunderlist", false)
            set(value) = storage.edit { putBoolean("wunderlist", value) }

        override var showDebugConditions: Boolean
            get() = storage.getBoolean("show_debug_conditions", false)
            set(value) = storage.edit { putBoolean("show_debug_conditions", value) }

        /**
         * Toggle keys carry the "feature_toggle_" prefix and default to off, so a toggle takes
         * effect only after it is explicitly written.
         */
        object FeatureToggle : IFeatureToggle {
            override var facebookAuth: Boolean
                get() = storage.getBoolean("feature_toggle_facebook_auth", false)
                set(value) = storage.edit { putBoolean("feature_toggle_facebook_auth", value) }
        }
    }
}
