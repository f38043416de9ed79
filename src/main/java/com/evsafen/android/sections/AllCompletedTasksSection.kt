/*
 * Lists completed tasks for the path from Path.Factory.all(), giving the PageableTasksSection base
 * a selector for each task's lastCompletion. Completing a task is rejected with an exception.
 * Decompleting marks the task uncompleted and reruns reminders. The matching reload then starts
 * from the task's parent, or from the task itself.
 */
package com.evsafen.android.sections

import com.evsafen.android.db.DataStorage
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.models.list.RealTaskElement
import com.evsafen.android.reminders.RemindersAlgorithm

class AllCompletedTasksSection
    : PageableTasksSection(30, 30, true, { it.lastCompletion }) {

    override val panelParams = TasksSection.PanelParams({true}, { false },
            { false }, { false }, {false})

    override fun completeItem(element: RealTaskElement) {
        throw UnsupportedOperationException(
                "AllCompletedTasks doesn't support this operation")
    }

    override fun completeItemReload(element: RealTaskElement) {
        throw UnsupportedOperationException(
                "AllCompletedTasks doesn't support this operation")
    }

    override fun entitiesToLoad(): List<TaskEntity> {
        val items = DataStorage.getCompletedTasks(sectionRealm, path)

        // Replaces realmUpdater on every load with listeners on the app entity, all boxes, all
        // contexts and the loaded tasks, plus a lazy listener on every completed task, each wired
        // to its own change handler.
        realmUpdater = RealmUpdater.create().apply {
            addEntityChangeListener(DataStorage.getAppEntity(sectionRealm), change.app)
            addEntitiesChangeListener(DataStorage.getAllBoxes(sectionRealm), change.box)
            addEntitiesChangeListener(DataStorage.getAllContexts(sectionRealm), change.context)
            addEntitiesChangeListener(items, change.task)
            addLazyChangeListener(DataStorage.getAllCompletedTasks(sectionRealm), change.completedList)
        }

        return items
    }

    override fun decompleteItem(task: RealTaskElement) {
        // Clears completion by task id, then reruns RemindersAlgorithm so reminders take the task
        // into account again.
        DataStorage.setUncompleted(sectionRealm, task.id(), DataStorage.EmptyChangeListener())
        RemindersAlgorithm.run()
    }

    override fun decompleteItemReload(task: RealTaskElement) {
        val parent = task.getParent()
        // A child task reloads through its parent; a top-level task reloads itself. The true is
        // passed as notifyChange.
        reload((parent ?: task), true)
    }

    val path = Path.Factory.all()
}
