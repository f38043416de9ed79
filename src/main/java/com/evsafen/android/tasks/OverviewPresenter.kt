/*
 * Drives a task overview screen that shows either every task or the tasks of one box, chosen by
 * the "boxId" bundle argument read in onAttach. A structural section and a completed section are
 * built to reference each other, then an empty-state section and bottom padding are added, and all
 * are shown through a TaskAdapter. reload recomputes the title, the selected menu item and the
 * structural section's path. It runs after star toggles, box switches and some returned results. A
 * null box id means all tasks, and adding a task then falls back to the default box.
 */
package com.evsafen.android.tasks

import android.app.Activity
import android.content.Intent

import com.evsafen.android.AbstractRecyclerAdapter
import com.evsafen.android.R
import com.evsafen.android.date.MlDate
import com.evsafen.android.db.DataStorage
import com.evsafen.android.dnd.DraggyFabData
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.SortingOrder
import com.evsafen.android.models.list.BoxElement
import com.evsafen.android.presenter.FragmentPresenter
import com.evsafen.android.sections.BottomPaddingSection
import com.evsafen.android.sections.CompletedTasksSection
import com.evsafen.android.sections.StructuralTasksSection
import com.evsafen.android.sections.TasksSection.Path
import com.evsafen.android.sections.TasksSection.TimeMode

import timber.log.Timber

class OverviewPresenter (view: IOverviewView) :
    FragmentPresenter<IOverviewView>(view) {

    override val tag = OverviewPresenter::class.java.simpleName

    /**
     * Null means all tasks; the path, the title and the target box for new tasks all derive from
     * this value.
     */
    private var mBoxId: String? = null
    var isStarred = false
        private set

    val isAllTasks: Boolean
        get() = mBoxId == null

    val path: Path
        get() {
            // A set box id gives a box path and null gives the all-tasks path, so the path always
            // follows mBoxId.
            return mBoxId?.let { Path.Factory.box(it) } ?: Path.Factory.all()
        }

    override fun onAttach() {
        // Get the boxId argument (we are either showing a box or all tasks)
        mBoxId = view.bundle?.getString("boxId")
        // mBoxId is assigned before the superclass attach step runs.
        super.onAttach()
    }

    override fun onCreate() {
        super.onCreate()
        view.setActionVisible( true)
        val boxList = BoxElement.fromBoxEntityList(DataStorage.getAllBoxes(mRealm))
        for (item in boxList) {
            view.addMenuItem(item)
        }

        view.setTitle(
            if (isAllTasks)
                R.string.info_title_all_tasks_drawer_menu_item.getResString()
            else
                DataStorage.getBoxById(mRealm, mBoxId).name
        )
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Reload when the request code is 1 or the result is OK
        if (requestCode == 1 || resultCode == Activity.RESULT_OK )
            reload()
    }

    override fun createSections() {
        super.createSections()

        val structuralSection = StructuralTasksSection.Factory.createAllTasks(path, isStarred)
        val completedSection = CompletedTasksSection(
            path,
            null,
            TimeMode.ALL_TIME,
            SortingOrder.RECENT_UP,
            null,
            true,
            true,
            true
        )

        // The two sections are linked both ways before either is registered.
        structuralSection.completedTasks = completedSection
        completedSection.structuralTasks = structuralSection

        setSection(structuralSection)
        setSection(completedSection)
        // The empty-state section is registered after both task sections.
        setSection(createEmptyStateSection())
        setSection(BottomPaddingSection())
    }

    override fun initAdapter(): AbstractRecyclerAdapter {
        val tasksAdapter =
            TaskAdapter(mRealm ?: createRealmInstance().also { mRealm = it })
        tasksAdapter.setListeners(
            onTaskClick = object : TaskAdapter.OnTaskClick {
                override fun run(id: String, isVirtual: Boolean, date: MlDate?, hasHiddenChildren: Boolean) {
                    view.showAddEdit(id, isVirtual, date, hasHiddenChildren)
                }
            },
            onMessageClick = mOnMessageClick,
            onReload = object : TaskAdapter.OnReload {}
        )
        return tasksAdapter
    }

    override fun initEmptyStateMessage(): String {
        // Determine the tasks level
        val structuralSection = getSectionChecked(
            StructuralTasksSection::
            class.java
        )
        val isSubTask = structuralSection.path.type == Path.Type.TASK

        // Determine the appropriate message
        return (when {
            // A starred box or all-tasks path falls to the third case and shows the starred tasks
            // message.
            isSubTask && isStarred -> R.string.warning_text_empty_state_subtasks_starred
            isSubTask && !isStarred -> R.string.warning_text_empty_state_subtasks
            !isSubTask && isStarred -> R.string.warning_text_empty_state_tasks_starred
            else -> R.string.warning_text_empty_state_tasks
        }).getResString()
    }

    override fun reload() {
        super.reload()

        Timber.v("Reloading of OverviewActivity")
        // Name the overview either "all tasks" or after the box
        view.setTitle(
            if (isAllTasks)
                R.string.info_title_all_tasks_drawer_menu_item.getResString()
            else
                DataStorage.getBoxById(mRealm, mBoxId).name
        )

        // Select the menu item of the current box
        view.setMenuItem(mBoxId)

        // Reload box path
        val structuralSection = getSectionChecked(
            StructuralTasksSection::class.java
        )

        // toAllTasks always applies the current star flag, but the section reload only runs when
        // the path changed; a star toggle on the same box skips it.
        val oldPath = structuralSection.path
        val newPath = path
        structuralSection.toAllTasks(newPath, isStarred)
        // Only reload the section if paths are different
        if (oldPath != newPath) structuralSection.reload()
    }

    override fun onTitleClick() {
        view.showAppBarMenu()
    }

    override fun onActionClick() {
        this.onActionClick(null)
    }

    override fun onActionClick(dndData: DraggyFabData?) {
        // Without a box, new tasks go to the default box; otherwise mBoxId is non-null because
        // isAllTasks is false.
        var boxId: String = if (isAllTasks)
            DataStorage.getDefaultBox(mRealm).id()
        else
            mBoxId!!
        var parentId: String? = null
        // With no drag data, -1 is passed as the reference position and the parent stays null.
        var refPos = -1
        dndData?.let {
            // Each drag field replaces the default only when it is non-null.
            boxId = it.boxId ?: boxId
            parentId = it.parentTaskId ?: parentId
            refPos = it.position?.toInt() ?: refPos
        }
        view.showAddEdit(boxId, parentId, refPos)
    }

    fun onStarClick() {
        isStarred = !isStarred
        reload()
    }

    fun reloadAllTasks() {
        mBoxId = null
        // The completed section's path is set here because reload only updates the structural
        // section.
        getSection(
            CompletedTasksSection::
            class.java
        )?.path = Path.Factory.all()
        reload()
    }

    fun reloadTasksInBox(boxIdHash: Int) {
        // Find the box whose ID hash matches
        val children = DataStorage.getAllBoxes(mRealm)
        // Boxes are matched by the hash of their id string, and the first match wins. With no
        // match, boxId is null, so the view shows all tasks while the completed section keeps its
        // old path.
        val boxId = children.find { child ->
            child.id().hashCode() == boxIdHash
        }?.id()?.also {
            getSection(
                CompletedTasksSection::
                class.java
            )?.path = Path.Factory.box(it)
        }

        mBoxId = boxId
        // Reload
        reload()
    }
}
