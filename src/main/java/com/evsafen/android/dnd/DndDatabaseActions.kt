/*
 * Database edits behind drag-and-drop moves, all made through one Realm. Flat moves take a box,
 * context or schedule out of its owner with pullOutFlat and put it back at a position with
 * insertFlat. Task moves use pullOutHierarchically and then onNormalDrop, which also recomputes
 * depth levels. The flat methods throw IllegalArgumentException for any other entity type.
 */
package com.evsafen.android.dnd

import com.evsafen.android.R
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.setDepthLevelToChildren
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.entities.IEntity
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.utils.ToastUtils
import io.realm.Realm

class DndDatabaseActions(private val realm: Realm) {
    /**
     * The app entity is fetched from storage on every access rather than cached.
     */
    val appEntity: AppEntity
        get() = DataStorage.getAppEntity(realm)

    /**
     * When a schedule has no box, the safe call skips removal and nothing is changed.
     */
    fun <E : IEntity<*>> pullOutFlat(entity: E) = when (entity) {
        is BoxEntity -> appEntity.removeBox(entity)
        is ContextEntity -> appEntity.removeContext(entity)
        is ScheduleEntity -> entity.box?.removeSchedule(entity)
        else -> throwIllegalArgument()
    }

    /**
     * Only schedules use boxId, to choose the target box. Boxes and contexts go into the app
     * entity's lists and ignore it.
     */
    fun <E : IEntity<*>> insertFlat(entity: E, position: Int, boxId: String?) = when (entity) {
        is BoxEntity -> appEntity.addBox(realm, position, entity)
        is ContextEntity -> appEntity.addContext(realm, position, entity)
        is ScheduleEntity -> DataStorage.getBoxById(realm, boxId)
                .addSchedule(realm, position, entity)
        else -> throwIllegalArgument()
    }

    fun throwIllegalArgument(): Nothing {
        throw IllegalArgumentException(
                "Only Boxes, Contexts and Schedules can be used with Flat Drag'n'Drop")
    }

    fun pullOutHierarchically(taskEntity: TaskEntity) {
        when {
            // The box is checked first, so a task that has both a box and a parent is removed only
            // from its box.
            taskEntity.box != null -> taskEntity.box!!.removeTask(taskEntity)
            taskEntity.parentTask != null -> taskEntity.parentTask!!.removeChild(taskEntity)
            else -> throw IllegalStateException("Task must have initialBox or parent task")
        }
    }

    fun onNormalDrop(
            entity: TaskEntity,
            box: BoxEntity?,
            parentTask: TaskEntity?,
            position: Int,
            showInvalidDrop: Boolean
    ) {
        // If both box and parentTask are given, only the box receives the task. If both are null,
        // nothing is inserted, but depth levels are still recomputed and the toast can still show.
        when {
            box != null -> {
                box.addTask(realm, position, entity)
            }
            parentTask != null -> {
                parentTask.addChildOrUpdate(realm, position, entity)
            }
        }
        // The depth is read back from the database after insertion, so it must come after the add.
        // Children then take their levels from this new value.
        entity.depthLevel = DataStorage.getNestedLevel(realm, entity.id())
        entity.setDepthLevelToChildren(realm)
        // The toast is only a notice; the drop above has already been applied.
        if (showInvalidDrop) {
            ToastUtils.showToast(R.string.info_text_invalid_drop)
        }
    }
}
