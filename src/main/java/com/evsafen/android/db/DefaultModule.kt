/*
 * Declares a Realm module listing the eight model classes that make up the schema of any Realm
 * configuration built with this module. Classes not named here are left out of that schema.
 */
package com.evsafen.android.db

import com.evsafen.android.models.CompletedTasksCounter
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.ConditionEntity
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.entities.ExclusionEntity
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.entities.TaskEntity

import io.realm.annotations.RealmModule

@RealmModule(
    classes = [
        AppEntity::class,
        BoxEntity::class,
        ContextEntity::class,
        ConditionEntity::class,
        TaskEntity::class,
        ScheduleEntity::class,
        ExclusionEntity::class,
        CompletedTasksCounter::class
    ]
)
class DefaultModule
