/*
 * Presents the tasks of one context as a list of sections. onAttach reads the context id from the
 * bundle. onCreate fills the context menu and the title, and createSections builds a structural
 * section and a completed section that point at each other. reload refreshes the title and menu
 * and moves the structural section to the current path. Toggling the star filter and switching
 * context both change state and then call reload.
 */
package com.evsafen.android.tasks

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.evsafen.android.AbstractRecyclerAdapter
import com.evsafen.android.R
import com.evsafen.android.date.MlDate
import com.evsafen.android.db.DataStorage
import com.evsafen.android.dnd.DraggyFabData
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.SortingOrder
import com.evsafen.android.models.list.ContextElement
import com.evsafen.android.presenter.FragmentPresenter
import com.evsafen.android.sections.BottomPaddingSection
import com.evsafen.android.sections.CompletedTasksSection
import com.evsafen.android.sections.StructuralTasksSection
import com.evsafen.android.sections.TasksSection
import timber.log.Timber

class ByContextPresenter (view : IByContextView) : FragmentPresenter<IByContextView>(view) {

    override val tag: String = ByContextPresenter::class.java.simpleName

    /**
     * Set only when the bundle holds "contextId". If it is missing, the first read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContextId : String

    var isStarred = false
        private set

    /**
     * Rebuilt from mContextId on every read, so assigning a new context id redirects path right
     * away.
     */
    val path: TasksSection.Path
        get() = TasksSection.Path.context(mContextId)

    override fun onAttach() {
        view.bundle?.getString("contextId")?.let {
            mContextId = it
        }

        // The id is assigned before super.onAttach, so it is in place before the base presenter
        // carries on.
        super.onAttach()
    }

    override fun onCreate() {
        super.onCreate()


        view.setActionVisible(true)

        val contextElements = ContextElement.fromContextEntityList(
                DataStorage.getAllContexts(mRealm)
        )

        for (element in contextElements) {
            view.addMenuItem(element)
        }

        val name = DataStorage.getContextById(mRealm, mContextId).name

        view.setTitle("@$name")
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Reloads when the request code is 1, and also for any request whose result is RESULT_OK.
        if (requestCode == 1 || resultCode == Activity.RESULT_OK)
            reload()
    }

    override fun initEmptyStateMessage(): String = getResString(if (isStarred)
        R.string.warning_text_empty_state_tasks_starred
    else
        R.string.warning_text_empty_state_tasks)

    override fun initAdapter(): AbstractRecyclerAdapter {

        val onTaskClick = object : TaskAdapter.OnTaskClick {
            override fun run(id: String, isVirtual: Boolean, date: MlDate?, hasHiddenChildren: Boolean) {
                view.showAddEdit(id, isVirtual, mContextId, hasHiddenChildren)
            }
        }

        val onReload = object : TaskAdapter.OnReload {
        }

        // Reuses the presenter's Realm if one exists; otherwise it creates one and stores it in
        // mRealm.
        val taskAdapter = TaskAdapter(mRealm ?: createRealmInstance().also { mRealm = it })

        taskAdapter.setListeners(onTaskClick, mOnMessageClick, onReload)

        return taskAdapter
    }

    override fun createSections() {
        super.createSections()

        val section = StructuralTasksSection.createByContext(path, isStarred)
        val completed = CompletedTasksSection(path, null, TasksSection.TimeMode.ALL_TIME,
                SortingOrder.RECENT_UP, null, true, true, true)

        // The two sections are linked both ways, and the completed section covers all time for the
        // same context path.
        section.completedTasks = completed
        completed.structuralTasks = section

        setSection(section)
        setSection(completed)
        setSection(createEmptyStateSection())
        setSection(BottomPaddingSection())
    }

    override fun reload() {
        super.reload()
        Timber.v("Reloading of OverviewActivity")

        val name = DataStorage.getContextById(mRealm, mContextId).name

        view.setTitle("@$name")
        view.setMenuItem(mContextId)
        val structuralTasks = getSectionChecked(StructuralTasksSection::class.java)

        val oldPath = structuralTasks.path
        val newPath = path

        // toAllTasks gets the current path and star flag, so a star toggle reaches the section
        // here.
        structuralTasks.toAllTasks(newPath, isStarred)

        // An explicit reload runs only when the context changed. For example, a star toggle keeps
        // the same path and skips it, while switching context changes the path and triggers it.
        if (oldPath != newPath) {
            structuralTasks.reload()
        }

    }

    override fun onTitleClick() {
        view.showAppBarMenu()
    }

    override fun onActionClick() {
        onActionClick(null)
    }

    override fun onActionClick(data: DraggyFabData?) {
        // By default the new task goes under the default box, with no parent and position -1. Drop
        // data can override the box, parent and position. If there is no box at all, nothing
        // opens.
        val default = DataStorage.getDefaultBox(mRealm)
        var boxId = default?.id()
        var parentId: String? = null
        var position = -1

        if (data != null) {
            data.boxId?.let {
                boxId = it
            }

            parentId = data.parentTaskId

            data.position?.let {
                // The drop position is passed on; -1 means no position was given.
                position = it.toInt()
            }
        }

        boxId?.let {
            view.showAddEdit(it, parentId, mContextId, position)
        }
    }

    fun onStarClick() {
        // Flipping the flag also changes which empty-state message initEmptyStateMessage picks.
        isStarred = !isStarred
        reload()
    }

    fun reloadTasksByContext(position: Int) {

        // When no context id hashes to position, mContextId stays the same, but reload still runs.
        val contextEntities = DataStorage.getAllContexts(mRealm)

        // Menu items are identified by the hash code of the context id
        val context = contextEntities.firstOrNull { it.id().hashCode() == position }

        context?.id()?.let {
            val completedSection = getSection(CompletedTasksSection::class.java)

            // The completed section's path is updated directly here, while the structural section
            // is moved by reload's toAllTasks.
            completedSection?.path = TasksSection.Path.context(it)

            mContextId = it
        }

        reload()
    }
}
