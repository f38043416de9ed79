/*
 * Persisted app flags plus the first-open time, used by AppInitializer for launch milestones and
 * the Realm configuration choice, and backed by ApplicationLocalStorage.
 */
package com.evsafen.android

import com.evsafen.android.date.MlDateTime

interface IAppLocalStorage {
    var isDebugSettings: Boolean
    var firstOpenTime: MlDateTime?
    var wasOpenedAfter1Day: Boolean
    var wasOpenedAfter7Days: Boolean
    var wasOpenedAfter30Days: Boolean
    var wasFirstTaskCreated: Boolean
    var isMigratedToLocalDatabase: Boolean
    var successfulMigration: Boolean
    var successfulMigrationMessageClosed: Boolean
}
