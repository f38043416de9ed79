/*
 * Shows a Realm-backed list of tasks and keeps it in step with database changes and user gestures.
 * calculateItems registers the section on the event bus and hands off to the subclass's
 * calculateTasks. reload and clear unregister it. A partial reload copies one element and refills
 * its children through fillChildren. It then flattens that subtree with reloadSubHierarchy and
 * splices the rows back into the flat cache mCacheFlat. Swipes open a deletion dialog or a
 * hide-until menu, and star and completion toggles write in Realm transactions. Each of these
 * turns a virtual task into a real one first, then reloads the affected parent. OnChanges
 * translates Realm object and collection change sets into targeted or full reloads and week-bar
 * refresh posts.
 */
package com.evsafen.android.sections

import android.app.Activity
import com.daimajia.swipe.SwipeLayout
import com.evsafen.android.R
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.date.MlTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.parentBlock
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.topLevelParentTask
import com.evsafen.android.extensions.withTransaction
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.IListElement
import com.evsafen.android.models.list.RealTaskElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.models.list.VirtualTaskElement
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.permissions.PermissionManager
import com.evsafen.android.reminders.ReminderType
import com.evsafen.android.reminders.RemindersAlgorithm
import com.evsafen.android.services.ContextChecker
import com.evsafen.android.utils.DialogUtils
import com.evsafen.android.utils.Post
import com.evsafen.android.utils.Utils
import com.evsafen.android.widgets.dialogs.IDeletionDialog
import com.evsafen.android.widgets.dialogs.QuickHideMenu
import io.realm.ObjectChangeSet
import io.realm.OrderedCollectionChangeSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * needToSubscribe is passed to Utils.registerEventBus on every item calculation. Subclasses supply
 * tree building, child filling, completion rules and visibility.
 */
abstract class TasksSection(val needToSubscribe: Boolean) : RealmSection() {

    /**
     * Each flag is a lambda, so it is evaluated when used rather than fixed at creation.
     * copyReloadedElement and devirtualize hand the section's panelParams to new task elements.
     */
    data class PanelParams(val allowPath: () -> Boolean,
                           val allowHideUntil: () -> Boolean,
                           val allowTriangle: () -> Boolean,
                           val allowGhosting: () -> Boolean,
                           val allowDepth: () -> Boolean)

    /**
     * Only ALL, LIST and CONTEXT have factory helpers. A TASK path must be built with the
     * constructor.
     */
    data class Path(val type: Type, val id: String?) {
        enum class Type{ALL, LIST, TASK, CONTEXT}

        companion object Factory {
            fun all() = Path(Type.ALL, null)
            fun box(boxId: String) = Path(Type.LIST, boxId)
            fun context(contextId: String) = Path(Type.CONTEXT, contextId)
        }
    }

    enum class TodayMode{ NOW, LATER, OFF }
    enum class TimeMode{ SINGLE_DAY, ALL_TIME }

    /**
     * This is the day handed to the quick-hide menu. Its week-bar dots are cleared after hiding,
     * completing or deleting a task.
     */
    var selectedDate: MlDate = MlDate.today()
    open val change : RealmChangeListeners = OnChanges()

    /**
     * Registration happens on each calculation, while clear and reload unregister first. The
     * subscription therefore follows the calculate cycle.
     */
    override fun calculateItems(): HighLevelElementsList {
        Utils.registerEventBus(needToSubscribe, this)
        return calculateTasks()
    }

    override fun clear() {
        Utils.unregisterEventBus(this)
        super.clear()
    }

    /**
     * The bus is unregistered here and registered again only when calculateItems next runs.
     */
    override fun reload(notifyChange: Boolean) {
        Utils.unregisterEventBus(this)
        super.reload(notifyChange)
    }

    /**
     * Replaces an element's rows in mCacheFlat with freshly built ones. Example: the element is at
     * index 4 and its descendants are at 5, 6 and 7. highestIndex becomes 7, four rows are removed
     * at index 4, and the new visible rows are inserted starting at 4.
     */
    override fun reload(element: AbstractListElement, notifyChange: Boolean) {
        if (mCacheFlat == null) return

        val e = reloadedElement(element) ?: return

        val elementIndex = mCacheFlat!!.indexOf(e)

        // calculate the last index in the list of descendants lineage
        var highestIndex = e.allChildren.map {
            mCacheFlat!!.indexOf(it)
        }.max() ?: -1
        if (highestIndex == -1) highestIndex = elementIndex

        // is element was not found -> entire re-render of the list
        if (elementIndex == -1) {
            reload(notifyChange)
            return
        }

        // stamp node & descendants
        var changeParent = copyReloadedElement(e)

        // get flattened list of the node & descendants
        val reloadedDescendants = reloadSubHierarchy(changeParent)

        // remove old nodes descendants
        for (i in elementIndex..highestIndex) {
            mCacheFlat!!.removeAt(elementIndex)
        }

        // insert new hierarchy
        if (reloadedDescendants.isNotEmpty()) {
            // isVisibleNow filters only the inserted rows. Rows outside this range are left as
            // they were.
            mCacheFlat!!.addAll(elementIndex, reloadedDescendants.filter { isVisibleNow(it) })
        }

        if (notifyChange) {
            mChangeListener?.onChangeList()
        }
    }

    /**
     * A changed block reloads only itself. A task reloads its parent, so it can be removed or
     * re-inserted at the right place. A top-level task has no parent, so this returns null and the
     * partial reload does nothing.
     */
    open fun reloadedElement(element: AbstractListElement) : AbstractListElement? {
        // if the block was changed, here is no need to reload all subtree, just the block
        return if (element is BlockElement) {
            element
        } else {
            // of there is no difference which part of the subtree to reload
            // we need to reload parent, for removing or inserting the task in right place
            (element as? TaskElement)?.getParent()
        }
    }

    /**
     * The copy takes the original's slot in the parent's child list at the same index, so sibling
     * order is kept. Its entity is refreshed from sectionRealm when one exists. fillChildren then
     * rebuilds its children before the copy is flattened.
     */
    fun copyReloadedElement(reloadedElement: AbstractListElement) : AbstractListElement{
        // clone affected nodes
        val changeParent = reloadedElement.copy()
        // refresh the entity of the copy from the section realm
        if (changeParent is TaskElement) {
            sectionRealm?.let { changeParent.updateEntity(it) }
        }
        // set specific fields
        if (changeParent is TaskElement) {
            changeParent.params = panelParams
        }
        changeParent.section = this
        // link copied object to parent
        changeParent.setParentElement(reloadedElement.getParent())

        // replace old object from parent to new copy
        val parent = reloadedElement.getParent()
        // Without a parent the copy is linked nowhere; it is only returned to the caller.
        if (parent != null) {
            val oldIndex = parent.indexOfChild(reloadedElement)
            parent.removeChildAt(oldIndex)
            parent.addChildAt(changeParent, oldIndex)
        }
        // fill the copy with the backing list of elements
        fillChildren(changeParent)
        return changeParent
    }

    // returns the flattened descendants hierarchy of the first element
    abstract fun reloadSubHierarchy(reloadedElement: AbstractListElement): List<AbstractListElement>

    /**
     * Only TaskElement rows count, so a list holding only blocks reports empty.
     */
    override fun isEmpty(): Boolean {
        return items.filterIsInstance<TaskElement>().isEmpty()
    }

    /**
     * A right swipe opens a delete confirmation. Its message is chosen in order: virtual task,
     * task with hidden children, leaf in the database, otherwise subtask. Example: a real task
     * with no hidden children but with a child stored in Realm gets the subtask message.
     */
    override fun onRightSwipe(element: IListElement, swipeLayout: SwipeLayout) {
        Timber.d("Right swipe: %s", element)
        val task = element as? TaskElement
        val realm = sectionRealm
        if (task != null && realm != null) {
            val leaf = !DataStorage.hasChild(realm, task.id())

            val messageId = when {
                task is VirtualTaskElement -> R.string.info_title_dialog_delete_virtual
                task.hasHiddenChildren() -> R.string.info_title_dialog_delete_hidden_subtask
                leaf -> R.string.info_title_dialog_delete_task
                else -> R.string.info_title_dialog_delete_subtask
            }
            val listener = DeletionDialog(task, swipeLayout)
            Utils.makeDeletionDialog(messageId, swipeLayout.context, listener)
        } else {
            // Non-task rows, or a missing realm, just snap the swipe closed.
            swipeLayout.close()
        }
    }

    /**
     * A left swipe opens the hide-until menu for open tasks only. The quickHideMenu modal flag
     * stays set until the listener's onSet or onCancel clears it.
     */
    override fun onLeftSwipe(element: IListElement, swipeLayout: SwipeLayout) {
        Timber.d("Left swipe: %s", element)
        val task = element as? TaskElement
        val realm = sectionRealm
        if (task == null || task.isCompleted || realm == null) {
            swipeLayout.close()
            return
        }

        val quickHideMenuListener = quickHideMenuListener(task, swipeLayout)
        updateBlock.modal.quickHideMenu = true

        // The swipe view's context is assumed to be an Activity. todayMode is known only for a
        // StructuralTasksSection and is null otherwise.
        val fragmentManager = (swipeLayout.getContext() as Activity).fragmentManager
        val todayMode = (task.section as? StructuralTasksSection)?.todayMode
        DialogUtils.showMenuDialog(selectedDate, MlTime.now(), todayMode, quickHideMenuListener, fragmentManager)
    }

    /**
     * onSet writes every hide-until field in one transaction. A virtual task is turned real inside
     * that same transaction, so the exclusion, the new entity and the hide fields commit together.
     */
    fun quickHideMenuListener(task: TaskElement, swipeLayout: SwipeLayout): QuickHideMenu.SetDateTimeListener =
            object : QuickHideMenu.SetDateTimeListener {
                override fun onSet(date: MlDate?, time: MlTime?) {
                    sectionRealm?.executeTransaction {
                        val realTask = if (task is VirtualTaskElement) {
                            devirtualize(task)
                        } else {
                            task as RealTaskElement
                        }

                        realTask.setHideUntilPresent(true)
                        realTask.setHideUntilDate(date)
                        realTask.setHideUntilTime(time)
                        realTask.checkDefaultReminder(swipeLayout.context as Activity)
                        realTask.setLastModification(MlDateTime.nowTimestamp())
                        realTask.resetOffset()
                        Post.hideUntilTaskUpdate(realTask.id())
                        // Dots are cleared both for the new hide date and for the day being
                        // viewed, since the task leaves one and may appear on the other.
                        Post.clearWeekBarDots(date)
                        Post.clearWeekBarDots(selectedDate)
                        Post.updateWeekBar()
                        swipeLayout.close()
                    }
                    // The modal flag and swipe block are released outside the transaction. The
                    // reload target is derived from the original element passed in.
                    updateBlock.modal.quickHideMenu = false
                    DialogUtils.blockSwipe(false)

                    val hiddenTaskElement = reloadedTaskElement(task)
                    reload(hiddenTaskElement, true)
                }

                // Launching on Dispatchers.Main queues the body instead of running it at once. The
                // permission prompt and the second transaction therefore run after the surrounding
                // transaction has finished.
                fun TaskElement.checkDefaultReminder(activity: Activity) {
                    CoroutineScope(Dispatchers.Main).launch {
                        // The permission is requested only for a real task with no reminder while
                        // the default reminder is NOTIFICATION. In every branch the snackbar is
                        // posted and reminders are recalculated.
                        if (this@checkDefaultReminder is RealTaskElement
                                && this@checkDefaultReminder.huReminder == ReminderType.NOT_SET
                                && settings.defaultReminder == ReminderType.NOTIFICATION) {
                            // try to get permission
                            val permissionManager = PermissionManager(activity)
                            val set = setOf(CrossPlatformPermission.NOTIFICATIONS)
                            val permissionGranted = permissionManager.permissionGateway(set,
                                    getResString(R.string.info_action_reminders_notification_permission_intro),
                                    getResString(R.string.info_action_reminders_notification_permission_not_now))
                            if (permissionGranted) {
                                // notifications were allowed -> set the default reminder
                                permissionManager.setPermissionUsageFlag(CrossPlatformPermission.NOTIFICATIONS, true)
                                sectionRealm?.executeTransaction {
                                    (this@checkDefaultReminder as RealTaskElement).setHUReminder(ReminderType.NOTIFICATION)
                                }
                            }
                            // now show snackbar with or without reminders
                            Post.snackBarRemind(this@checkDefaultReminder.id()!!)

                            // recalculate reminders
                            RemindersAlgorithm.run()
                        } else {
                            // now show snackbar without reminders
                            Post.snackBarRemind(this@checkDefaultReminder.id()!!)

                            // recalculate reminders
                            RemindersAlgorithm.run()
                        }
                    }
                }

                // Cancelling mirrors onSet's cleanup but writes nothing.
                override fun onCancel() {
                    swipeLayout.close()
                    updateBlock.modal.quickHideMenu = false
                    DialogUtils.blockSwipe(false)
                }
            }

    /**
     * Completed-task sections ignore context changes. For the others, each cached task whose valid
     * contexts include the event's id is reloaded through its parent block, or through itself if
     * it has none. Each reload skips notification, and updateList runs once at the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ContextChecker.ContextChangedEvent) {
        if (this is CompletedTasksSection || this is AllCompletedTasksSection) return

        val affectedTasks = mCacheFlat
                ?.filterIsInstance<TaskElement>()
                ?.filter {  it.contexts
                            .filter{ it.isValid }
                            .map{ it.id() }
                            .contains(event.id)} ?: emptyList()

        if (affectedTasks.isNotEmpty()) {
            for (ae in affectedTasks) {
                // we really do not want to reload leafs elements but affected instead
                var reloadE = ae.parentBlock ?: ae
                reload(reloadE, false)
            }
        } else {
            // When no cached task uses the context, the whole list is rebuilt.
            reload(false)
        }
        updateList()
        Post.clearWeekBarDots(MlDate.today())
    }

    /**
     * Starring is toggled in a transaction. A virtual task is made real first, so the star lands
     * on a stored task entity.
     */
    fun changeStarState(task: TaskElement) {
        sectionRealm?.executeTransaction {
            val realTaskElement = if (task is VirtualTaskElement) {
                // We need to devirtualize the task to make it starred.
                devirtualize(task)
            } else {
                task as RealTaskElement
            }

            realTaskElement.setStarred(!realTaskElement.isStarred)
            realTaskElement.setLastModification(MlDateTime.nowTimestamp())
        }

        val starredTaskElement = reloadedTaskElement(task)
        reload(starredTaskElement, true)
        Timber.v("Changed star value: %s", task)
    }

    /**
     * Subclasses can override this to choose a different subtree to rebuild after a single task
     * changes.
     */
    open fun reloadedTaskElement(taskElement: TaskElement) : AbstractListElement {
        // by default returns parent if exists
        return taskElement.getParent() ?: taskElement
    }

    /**
     * makeComplete is read before any write, so the toggle direction is fixed. A virtual task is
     * made real in its own transaction, and the schedule's lastCompletion is stamped. The
     * completion change then goes in a second transaction, after which the subclass reload hook
     * runs. With no sectionRealm the method returns before reminders are recalculated.
     */
    fun changeCompletionState(task: TaskElement) {
        val makeComplete = !task.isCompleted

        sectionRealm?.let { realm ->
            val realTaskElement = if (task is VirtualTaskElement) {
                // We need to devirtualize the task to make it complete.
                val t = realm.withTransaction {
                    val devirtualized = devirtualize(task)
                    DataStorage.getScheduleById(realm, task.id())?.lastCompletion = MlDateTime.nowTimestamp()
                    devirtualized
                }
                // replace the virtual element in the cache with the real one
                mCacheFlat?.set(mCacheFlat!!.indexOf(task), t)
                t
            } else {
                task as RealTaskElement
            }

            realm.withTransaction {
                if (makeComplete) {
                    completeItem(realTaskElement)
                } else {
                    decompleteItem(realTaskElement)
                }
                realTaskElement.setLastModification(MlDateTime.nowTimestamp())
            }
            Post.clearWeekBarDots(selectedDate)

            if (makeComplete) {
                completeItemReload(realTaskElement)
            } else {
                decompleteItemReload(realTaskElement)
            }
        } ?: return

        RemindersAlgorithm.run()
        Timber.v("Changed completion state")
    }

    // turns a virtual task into a real one: excludes its date from the schedule
    // and creates a task entity for it
    fun devirtualize(virtualTask: VirtualTaskElement): RealTaskElement {
        val schedule = DataStorage.getScheduleById(sectionRealm, virtualTask.id())
                ?: throw IllegalArgumentException("Virtual task does not attached to any ScheduleEntity.")

        val dateOfOrigin = virtualTask.dueDate ?: virtualTask.hideUntilDate

        // The exclusion stops the schedule from producing this occurrence again once the real task
        // exists.
        val exclusion = DataStorage.createExclusion(sectionRealm, dateOfOrigin)

        sectionRealm?.copyToRealmOrUpdate(exclusion)
        schedule.addExclusion(sectionRealm, exclusion)

        val taskEntity = DataStorage.createTask(sectionRealm, schedule, dateOfOrigin)
        val realTask = RealTaskElement.fromTaskEntity(taskEntity)
                ?: throw NullPointerException("realTask can not be null")
        realTask.section = virtualTask.section
        realTask.params = virtualTask.params
        sectionRealm?.copyToRealmOrUpdate(taskEntity)

        DataStorage.getBoxById(sectionRealm, virtualTask.box?.id())?.addTask(sectionRealm, taskEntity)

        // The new element replaces the virtual one in the parent's children, keeping the in-memory
        // tree in line with the database.
        virtualTask.getParent()?.let { parent ->
            parent.removeChild(virtualTask)
            linkElements(parent, realTask)
        }

        return realTask
    }

    abstract val panelParams: PanelParams

    abstract fun calculateTasks(): HighLevelElementsList

    /**
     * Rebuilds the children of a freshly copied element during a partial reload.
     */
    abstract fun fillChildren(to: AbstractListElement)
    /**
     * completeItem and decompleteItem are called inside a write transaction opened by
     * changeCompletionState.
     */
    abstract fun completeItem(realTaskElement: RealTaskElement)
    abstract fun decompleteItem(realTaskElement: RealTaskElement)


    /**
     * These run after the transaction to refresh the list for the completion change.
     */
    abstract fun completeItemReload(task: RealTaskElement)
    abstract fun decompleteItemReload(task: RealTaskElement)

    /**
     * Rows for which this returns false are dropped during a partial reload.
     */
    open fun isVisibleNow(item: AbstractListElement) = true

    /**
     * The successive change of the section components
     */
    inner class OnChanges: RealmSection.RealmChangeListeners() {

        override fun onAppChange(appEntity: AppEntity, changeSet: ObjectChangeSet) {
            // A change to the app's box list goes through update, which is a full reload unless
            // the updater is missing or empty.
            if (changeSet.isFieldChanged("boxes")) {
                update()
                Post.updateDrawerBoxesList()
            }
            if (changeSet.isFieldChanged("contexts")) {
                // Every cached task with any context is reloaded, because which context changed is
                // not known here.
                if (mCacheFlat != null) {
                    val allChanged = mCacheFlat!!
                            .filterIsInstance<TaskElement>()
                            .filter{! it.contexts.isEmpty()}
                    for (element in allChanged) {
                        reload(element, false)
                    }
                }
                updateList()
                Post.updateDrawerContextsList()
            }
        }

        /**
         * Only tasks that reference this context are rebuilt. Deleting the context also clears
         * today's dots.
         */
        override fun onContextChanged(contextEntity: ContextEntity, changeSet: ObjectChangeSet) {
            if(mCacheFlat != null) {
                val all = mCacheFlat!!
                        .filterIsInstance<TaskElement>()
                        .filter {it.contexts.contains(contextEntity) }
                for (element in all) {
                    reload(element, false)
                }
            }
            updateList()
            if (changeSet.isDeleted) Post.clearWeekBarDots(MlDate.today())
            Post.updateDrawerContextsList()
        }

        /**
         * The box's own row is reloaded if cached, otherwise the whole list. Deleting the box
         * clears all dots (null), while a change to its tasks clears only today's.
         */
        override fun onBoxChanged(boxEntity: BoxEntity, changeSet: ObjectChangeSet) {
            val elementWithSameBoxId = findItemById(boxEntity.id())
            if (elementWithSameBoxId != null) {
                reload(elementWithSameBoxId, true)
            } else {
                reload(true)
            }
            if (changeSet.isDeleted) {
                Post.clearWeekBarDots(null)
            } else if (changeSet.isFieldChanged("tasks")) {
                Post.clearWeekBarDots(MlDate.today())
            }
            Post.updateDrawerBoxesList()
        }

        override fun onTaskChanged(taskEntity: TaskEntity, changeSet: ObjectChangeSet) {
            // Date, completion or deletion changes can move a task between days, so all dots are
            // cleared. A contexts change affects only today.
            if (changeSet.isDeleted || changeSet.isFieldsChanged("hideUntilDate", "dueDate", "completed")) {
                Post.clearWeekBarDots(null)
            } else if (changeSet.isFieldChanged("contexts")) {
                Post.clearWeekBarDots(MlDate.today())
            }
            // A deleted or invalid entity cannot be looked up by id, so the list is fully rebuilt.
            if (taskEntity.isValid) {
                val element = findItemById(taskEntity.id())
                if (element != null && element is TaskElement) {
                    handleTaskFieldsChange(element, changeSet)
                } else {
                    reload(false)
                }
            } else {
                reload(false)
            }
            updateList()
        }

        /**
         * The first matching branch wins. Example: a change to both starred and dueDate takes the
         * starred branch. Structural changes reload the element, which reload widens to its
         * parent. Any unlisted field causes a full reload.
         */
        fun handleTaskFieldsChange(element : TaskElement, changeSet: ObjectChangeSet) {
            when {
                changeSet.isDeleted
                    || changeSet.isFieldsChanged("children", "depthLevel", "rolled") ->
                    reload(element, false)
                changeSet.isFieldChanged("starred") -> {
                    reload(reloadedTaskElement(element), false)
                }
                changeSet.isFieldChanged("completed") -> {
                    reload(element, false)
                    // Completing a task also refreshes the companion completed-tasks section, if
                    // this section has one.
                    reloadCompletedTasks()
                }
                changeSet.isFieldsChanged("hideUntilDate", "hideUntilTime") -> {
                    reload(element.parentBlock ?: element, false)
                }
                changeSet.isFieldChanged("dueDate") ->
                    reload(element, false)
                else -> reload(false)
            }
        }

        fun reloadCompletedTasks() {
            val completedTasks = (this@TasksSection as? StructuralTasksSection)?.completedTasks
            completedTasks?.reload(false)
        }

        /**
         * A schedule change rebuilds its box's row if that box is cached, otherwise the whole
         * list.
         */
        override fun onScheduleChanged(scheduleEntity: ScheduleEntity, changeSet: ObjectChangeSet) {
            val box = scheduleEntity.box
            if (box != null) {
                val foundElement = findItemById(box.id())
                if (foundElement != null) {
                    reload(foundElement, true)
                    return
                }
            }
            reload(true)
        }

        override fun onCompletedListChanged(changeSet: OrderedCollectionChangeSet) {
            // Changes that only modify items are ignored; only insertions and deletions trigger a
            // refresh.
            if (changeSet.deletions.isNotEmpty()
                    || changeSet.insertions.isNotEmpty()) {
                Post.clearWeekBarDots(null)
                update()
            }
        }

        override fun onRecentlyListChanged(changeSet: OrderedCollectionChangeSet) = update()

        override fun onSchedulesListChanged(changeSet: OrderedCollectionChangeSet) = update()

        override fun onSchedulesResultChanged(changeSet: OrderedCollectionChangeSet) = update()

        fun update() {
            // A missing or empty realmUpdater means nothing is being observed yet, so the reload
            // is skipped.
            if (realmUpdater?.isEmpty() ?: true)
                return

            reload(true)
        }
    }

    /**
     * Confirms deletion of a swiped task. Every exit path clears the deletionDialog modal flag.
     */
    inner class DeletionDialog(val element: TaskElement, val swipeLayout: SwipeLayout): IDeletionDialog {
        override fun onOk() {
            if (! element.isValid) {
                Timber.e("The element is not valid")
                updateBlock.modal.deletionDialog = false
                return
            }

            sectionRealm?.let { realm ->
                val realTask: RealTaskElement
                // A virtual task is made real in its own transaction, and its parent is reloaded
                // so the real element is cached before the delete.
                if (element is VirtualTaskElement) {
                    realTask = realm.withTransaction { devirtualize(element)}
                    val p = realTask.getParent()
                    if (p != null) reload(p, false) else reload(false)
                } else {
                    realTask = element as RealTaskElement
                }

                // element to reload after the deletion
                val task = realTask.topLevelParentTask ?: realTask.getParent()

                realm.withTransaction {
                    // The delete is followed by a reload of the saved target, a single updateList,
                    // a reminders recalculation and a refresh of the selected day's dots.
                    DataStorage.deleteTask(sectionRealm, realTask.id(), DataStorage.EmptyChangeListener())
                }


                updateBlock.modal.deletionDialog = false
                if (task != null) reload(task, false) else reload(false)
                updateList()
                RemindersAlgorithm.run()
                Post.clearWeekBarDots(selectedDate)
                return
            }
        }

        /**
         * Cancel and dismiss both close the swipe and release the modal flag without writing
         * anything.
         */
        override fun onCancel() {
            swipeLayout.close()
            updateBlock.modal.deletionDialog = false
        }

        override fun onDismiss() {
            swipeLayout.close()
            updateBlock.modal.deletionDialog = false
        }
    }
}
