/*
 * Builds a pageable list of recently modified tasks, handing each task's lastModification to the
 * base class as its per-task key, and keeps the list current through Realm listeners.
 * entitiesToLoad runs the query and registers listeners on the app entity, boxes, contexts and the
 * whole task collection, replacing any earlier realmUpdater. Completing or un-completing a task
 * first makes sure the cache is filled, writes the new state, then reruns the reminder algorithm.
 * The matching reload methods refresh the task's parent, or the whole list for a top-level task.
 */
package com.evsafen.android.sections

import com.evsafen.android.db.DataStorage
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.models.list.RealTaskElement
import com.evsafen.android.reminders.RemindersAlgorithm

class RecentlyModifiedTasks : PageableTasksSection(30, 100, true, { it.lastModification }) {

    override val panelParams: TasksSection.PanelParams = TasksSection.PanelParams(
            { true },
            { true },
            { true },
            { true },
            { false }
    )

    init {
        TasksSection.Path.Factory.all()
    }

    override fun entitiesToLoad(): List<TaskEntity> {
        val tasks = DataStorage.getRecentlyModifiedTasks(sectionRealm)

        val updater = RealmUpdater.create()
        updater.addEntityChangeListener(DataStorage.getAppEntity(sectionRealm), change.app)
        updater.addEntitiesChangeListener(DataStorage.getAllBoxes(sectionRealm), change.box)
        updater.addEntitiesChangeListener(DataStorage.getAllContexts(sectionRealm), change.context)
        // The lazy listener covers all tasks, not only the recent ones, so a change to any task
        // reaches change.recentlyList.
        updater.addLazyChangeListener(DataStorage.getAllTasks(sectionRealm), change.recentlyList)
        realmUpdater = updater

        return tasks
    }

    // Loads the items so the cache exists before a task is changed
    fun fillIfEmpty() {
        if (mCache == null) {
            items
        }
    }

    override fun completeItemReload(task: RealTaskElement) {
        // A task nested under a parent reloads only that parent; a top-level task has no narrower
        // element to reload, so the whole list is rebuilt.
        val parent = task.parent
        if (parent != null) {
            reload(parent, true)
        } else {
            reload(true)
        }
    }

    override fun decompleteItemReload(task: RealTaskElement) {
        val parent = task.parent
        if (parent != null) {
            reload(parent, true)
        } else {
            reload(true)
        }
    }

    override fun completeItem(task: RealTaskElement) {
        fillIfEmpty()
        DataStorage.setCompleted(sectionRealm, task.id(), DataStorage.EmptyChangeListener())
        // Reminders are recomputed after every completion change.
        RemindersAlgorithm.run()
    }

    override fun decompleteItem(task: RealTaskElement) {
        fillIfEmpty()
        DataStorage.setUncompleted(sectionRealm, task.id(), DataStorage.EmptyChangeListener())
        RemindersAlgorithm.run()
    }
}
