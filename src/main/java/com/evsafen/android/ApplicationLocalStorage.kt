/*
 * Implements IAppLocalStorage on the private "application" SharedPreferences, mapping each
 * property to one key. Boolean flags default to false when absent. The preferences are fetched
 * again on every access, and each setter writes through the androidx edit extension, which applies
 * asynchronously by default.
 */
package com.evsafen.android

import android.content.SharedPreferences

import androidx.core.content.edit

import com.evsafen.android.date.MlDateTime
import com.evsafen.android.extensions.getPrivateSharedPreferences

object ApplicationLocalStorage : IAppLocalStorage {
    val storage: SharedPreferences
        get() = getPrivateSharedPreferences("application")

    override var isDebugSettings: Boolean
        get() = storage.getBoolean("debugSettings", false)
        set(value) = storage.edit { putBoolean("debugSettings", value) }

    override var firstOpenTime: MlDateTime?
        get() {
            // -1L stands for an absent key, so any stored value of -1 also reads back as null.
            val timeStamp = storage.getLong("firstLaunch", -1L)
            return if(timeStamp == -1L) null else MlDateTime(timeStamp)
        }
        set(value) {
            // Setting null removes the key, so the getter falls back to the -1L default and
            // returns null again.
            if(value == null){
                storage.edit { remove("firstLaunch") }
            }else {
                storage.edit { putLong("firstLaunch", value.timeStamp) }
            }
        }

    override var wasOpenedAfter1Day: Boolean
        get() = storage.getBoolean("wasOpenedAfter1Day", false)
        set(value) = storage.edit { putBoolean("wasOpenedAfter1Day", value) }

    override var wasOpenedAfter7Days: Boolean
        get() = storage.getBoolean("wasOpenedAfter7Days", false)
        set(value) = storage.edit { putBoolean("wasOpenedAfter7Days", value) }

    override var wasOpenedAfter30Days: Boolean
        get() = storage.getBoolean("wasOpenedAfter30Days", false)
        set(value) = storage.edit { putBoolean("wasOpenedAfter30Days", value) }

    override var wasFirstTaskCreated: Boolean
        get() = storage.getBoolean("wasFirstTaskCreated", false)
        set(value) = storage.edit { putBoolean("wasFirstTaskCreated", value) }

    /**
     * isMigratedToLocalDatabase is stored under the key "successMigrationToLocalDatabase"; renaming
     * that key would reset the flag for existing installs.
     */
    override var isMigratedToLocalDatabase: Boolean
        get() = storage.getBoolean("successMigrationToLocalDatabase", false)
        set(value) = storage.edit {
            putBoolean("successMigrationToLocalDatabase", value)
        }

    /**
     * This flag is separate from isMigratedToLocalDatabase; AppInitializer.realm reads only the
     * latter when choosing the Realm configuration.
     */
    override var successfulMigration: Boolean
        get() = storage.getBoolean("successMigration", false)
        set(value) = storage.edit { putBoolean("successMigration", value) }

    override var successfulMigrationMessageClosed: Boolean
        get() = storage.getBoolean("successMigrationToLocalDatabaseMessageClosed", false)
        set(value) = storage.edit { putBoolean("successMigrationToLocalDatabaseMessageClosed", value) }
}
