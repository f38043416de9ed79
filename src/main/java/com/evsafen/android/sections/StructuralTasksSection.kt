/*
 * Builds and maintains a task list grouped by box: each box becomes a block holding a tree of
 * uncompleted tasks from Realm, plus virtual tasks generated from the box's schedules when a
 * single day is shown. The highLevelItems getter loads everything on first access, registers
 * RealmUpdater change listeners and caches the result in mCache. After clear or reload it rebuilds
 * virtual tasks and recomputes visibility on the cached tree. reloadSubHierarchy decides
 * visibility from the time mode, today mode, inactive-task visibility, context path and star
 * filter. The configure and to* methods must set these fields before calling reload, because
 * visibility reads them.
 */
package com.evsafen.android.sections

import com.evsafen.android.R
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.compare
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.allTaskChildren
import com.evsafen.android.extensions.topLevelParentTask
import com.evsafen.android.extensions.ids
import com.evsafen.android.extensions.isInvalid
import com.evsafen.android.extensions.plus
import com.evsafen.android.models.InactiveTasksVisibility
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.BoxElement
import com.evsafen.android.models.list.FabPlaceHolderElement
import com.evsafen.android.models.list.RealTaskElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.models.list.VirtualTaskElement
import com.evsafen.android.services.HideUntilChecker
import com.evsafen.android.utils.TaskUtils
import com.evsafen.android.utils.ToastUtils
import com.evsafen.android.utils.Utils
import io.realm.RealmObject
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import java.util.Hashtable

/**
 * The constructor is private, so instances come only from the Factory companion, which picks the
 * matching time mode, today mode and visibility.
 */
class StructuralTasksSection private constructor(
        path: TasksSection.Path,
        timeMode: TimeMode,
        todayMode: TodayMode,
        visibility: InactiveTasksVisibility,
        filterByStar: Boolean,
        showRolled: Boolean,
        needToSubscribe: Boolean,
        date: MlDate?) : TasksSection(needToSubscribe) {

    /**
     * The to* methods set isHidden on this section, and completeItemReload reloads it, so
     * completions show up there.
     */
    var completedTasks: CompletedTasksSection? = null

    var path: TasksSection.Path
        private set
    private var timeMode: TimeMode
    var todayMode: TodayMode
        private set
    private var date: MlDate?
    private var showRolled: Boolean
    private var visibility: InactiveTasksVisibility
    private var filterByStar: Boolean
    /**
     * Set by clear and reload(notifyChange) and consumed by the highLevelItems getter, which then
     * rebuilds virtual tasks and visibility on the cached list instead of loading again.
     */
    private var wasReloaded = false
    /**
     * Real tasks are keyed by entity id and virtual tasks by virtualInstanceId, both in the same
     * map.
     */
    private var elements: Hashtable<String, TaskElement> = Hashtable()

    /**
     * The fourth callback reads visibility each time it is called, so it follows later
     * configureMode changes without rebuilding the params.
     */
    override val panelParams: TasksSection.PanelParams = TasksSection.PanelParams({ false }, { true }, { true },
            { this.visibility == InactiveTasksVisibility.SHOW_GHOSTED }, { true })

    /**
     * Reconfigures an existing section in place and reloads it, so a screen can switch mode
     * without creating a new section; returns this for chaining.
     */
    fun configureMode(path: TasksSection.Path, timeMode: TimeMode, todayMode: TodayMode,
                      visibility: InactiveTasksVisibility, filterByStar: Boolean, showRolled: Boolean,
                      date: MlDate?): StructuralTasksSection {
        this.path = path
        this.date = date
        // All-time mode passes a null date, so selectedDate falls back to today while date stays
        // null.
        selectedDate = date ?: MlDate.today()
        this.timeMode = timeMode
        this.todayMode = todayMode
        this.visibility = visibility
        this.filterByStar = filterByStar
        this.showRolled = showRolled
        reload()
        return this
    }

    /**
     * Today-now hides inactive tasks, while the other modes show them ghosted.
     */
    fun toTodayNow(path: TasksSection.Path, filterByStar: Boolean, showRolled: Boolean): StructuralTasksSection {
        configureMode(path, TimeMode.SINGLE_DAY, TodayMode.NOW, InactiveTasksVisibility.HIDE,
                filterByStar, showRolled, MlDate.today())
        completedTasks?.isHidden = false
        return this
    }

    fun toTodayLater(path: TasksSection.Path, filterByStar: Boolean, showRolled: Boolean): StructuralTasksSection {
        configureMode(path, TimeMode.SINGLE_DAY, TodayMode.LATER, InactiveTasksVisibility.SHOW_GHOSTED,
                filterByStar, showRolled, MlDate.today())
        completedTasks?.isHidden = false
        return this
    }

    /**
     * Only the future-day mode hides the completed-tasks section.
     */
    fun toFutureDay(path: TasksSection.Path, date: MlDate, filterByStar: Boolean, showRolled: Boolean): StructuralTasksSection {
        configureMode(path, TimeMode.SINGLE_DAY, TodayMode.OFF, InactiveTasksVisibility.SHOW_GHOSTED,
                filterByStar, showRolled, date)
        completedTasks?.isHidden = true
        return this
    }

    /**
     * showRolled is forced to false, so tasks under rolled parents stay hidden in this mode.
     */
    fun toAllTasks(path: TasksSection.Path, filterByStar: Boolean): StructuralTasksSection {
        configureMode(path, TimeMode.ALL_TIME, TodayMode.OFF, InactiveTasksVisibility.SHOW_GHOSTED,
                filterByStar, false, null)
        completedTasks?.isHidden = false
        return this
    }

    /**
     * Blocks and the FAB placeholder do not count, so a list holding only box cards is empty.
     */
    override fun isEmpty(): Boolean = items.filterIsInstance<TaskElement>().isEmpty()

    override fun clear() {
        wasReloaded = true
        super.clear()
    }

    override fun reload(notifyChange: Boolean) {
        wasReloaded = true
        super.reload(notifyChange)
    }

    /**
     * Used as the filter of HighLevelElementsList. Completed tasks are never shown here, even when
     * isVisible is true.
     */
    override fun isVisibleNow(element: AbstractListElement): Boolean {
        if (element.isInvalid) return false
        when (element) {
            is TaskElement -> {
                if (element.hasRolledParents() && !showRolled) return false // Skip if has rolled parents
                return element.isVisible && !element.isCompleted
            }
            else -> return true
        }
    }

    // ************************************************************************************************************* //
    // *********************************************** Initialization ********************************************** //
    // ************************************************************************************************************* //
    override fun reloadedTaskElement(taskElement: TaskElement): AbstractListElement {
        return taskElement.topLevelParentTask
                ?: super.reloadedTaskElement(taskElement) // Use super impl if can't get top level task element
    }

    /**
     * First access loads from Realm. Later accesses return the cache, refreshing it first if
     * wasReloaded is set.
     */
    override val highLevelItems: HighLevelElementsList
        get() {
            val cache = mCache
            if (cache != null) {
                if (wasReloaded) {
                    // refreshVirtual is true because the schedules or the date may have changed
                    // since the last load, so virtual tasks are regenerated.
                    setVisibilityToTasks(cache, true)
                    reload()
                    // Reset after reload so the next access returns the cache without recomputing
                    // it.
                    wasReloaded = false
                }
                return cache
            }

            Utils.registerEventBus(needToSubscribe, this)

            Timber.i("${Thread.currentThread().name} | Loading data from Realm...")

            // Drops the previous updater's listeners before a fresh set is registered, so
            // listeners do not pile up across loads.
            realmUpdater?.clear()
            val updater = RealmUpdater.create()
            updater.addEntityChangeListener(change.app) { DataStorage.getAppEntity(it) }
            updater.addEntitiesChangeListener(change.context) { DataStorage.getAllContexts(it) }
            updater.addLazyChangeListener(change.completedList) { DataStorage.getAllCompletedTasks(it) }
            updater.addLazyChangeListener(change.schedulesResult) { DataStorage.getAllSchedules(it) }
            realmUpdater = updater

            val items = HighLevelElementsList(this::isVisibleNow)
            val startTime = System.currentTimeMillis()
            // CONTEXT and ALL load every box, and context filtering happens later in
            // reloadSubHierarchy. LIST loads the single box named by path.id. Any other path type
            // throws.
            val boxes = when (path.type) {
                Path.Type.CONTEXT -> DataStorage.getAllBoxes(sectionRealm)
                Path.Type.ALL -> DataStorage.getAllBoxes(sectionRealm)
                Path.Type.LIST -> listOf(DataStorage.getBoxById(sectionRealm, path.id))
                else -> throw IllegalArgumentException("Path type can be only LIST, CONTEXT or ALL")
            }

            boxes.forEach {
                // Each box gets its own change listener, so an edit to any loaded box can trigger
                // an update.
                realmUpdater?.addEntityChangeListener(change.box) { realm ->
                    DataStorage.getBoxById(realm, it.id())
                }
                val block = BlockElement.fromBoxElement(BoxElement.fromBoxEntity(it))
                fillChildren(block)
                items.add(block)
            }

            // refreshVirtual is false because fillChildren already added virtual tasks for each
            // block; passing true would only remove and regenerate them.
            setVisibilityToTasks(items, false)
            // The placeholder is added after visibility is applied, so it is never removed as an
            // empty block.
            items.add(FabPlaceHolderElement())
            Timber.i("StructuralTasks fill time [thread = ${Thread.currentThread().name}]: ${System.currentTimeMillis() - startTime} ms.")
            wasReloaded = false

            mCache = items
            return items
        }

    /**
     * All three predicates require SINGLE_DAY, so in all-time mode none of them hold.
     */
    fun isTodayNow() = timeMode == TimeMode.SINGLE_DAY && todayMode == TodayMode.NOW
    fun isTodayLater() = timeMode == TimeMode.SINGLE_DAY && todayMode == TodayMode.LATER
    fun isFutureDay() = timeMode == TimeMode.SINGLE_DAY && todayMode == TodayMode.OFF

    /**
     * Falls through to true in all-time mode and for a future day without a date, so every task
     * counts as visible there.
     */
    fun shouldBeVisible(element: TaskElement): Boolean {
        return if (isTodayNow()) element.visibleInTodayNow() else if (isTodayLater())
            element.visibleInTodayLater() else if (isFutureDay() && date != null)
            element.visibleInFutureDay(date!!) else true
    }

    // List of the top level elements
    fun setVisibilityToTasks(highLevelElements: HighLevelElementsList, refreshVirtual: Boolean) {
        // filterIsInstance and filter build new lists, so removing a block from highLevelElements
        // inside forEach does not disturb the iteration.
        highLevelElements.filterIsInstance<BlockElement>().filter(BlockElement::isValid).forEach {
            if (refreshVirtual) {
                // Should be called before reload
                it.allChildren.filterIsInstance<VirtualTaskElement>().forEach { virtual -> virtual.parent.removeChild(virtual) }
                fillVirtualTasks(it)
            }
            reloadSubHierarchy(it)
            // Hide box cards without visible tasks
            val allElementsHierarchy = it.allTaskChildren
            if (allElementsHierarchy.none { it.isVisible }) highLevelElements.remove(it)
        }
    }
    // ************************************************************************************************************* //
    // ********************************** Manipulation with task elements ****************************************** //
    // ************************************************************************************************************* //

    // It operates on sub-hierarchy, starting from given element
    override fun reloadSubHierarchy(element: AbstractListElement): List<AbstractListElement> {
        // The element itself is included, so the rules below also decide the visibility of a task
        // passed in directly.
        val taskElementsWithMe = element.plus(element.allTaskChildren).filterIsInstance<TaskElement>()

        // Reset visibility: hidden for a single day, visible otherwise
        taskElementsWithMe.forEach { it.isVisible = timeMode != TimeMode.SINGLE_DAY }

        // For example, in single-day mode every task starts hidden. A task that visibleInTodayNow
        // accepts is shown, and makeParentsVisible then shows its ancestors so it is not cut off
        // from its tree.
        if (timeMode == TimeMode.SINGLE_DAY) { // Special case - time panel
            // Make visible tasks connected with the given day which stay invisible
            taskElementsWithMe.filter { !it.isVisible && shouldBeVisible(it) }.forEach { it.isVisible = true }
            // Make parents of the visible tasks visible too
            taskElementsWithMe.filter(TaskElement::isVisible).forEach(TaskElement::makeParentsVisible)
        }

        // Apply visibility rules
        if (visibility == InactiveTasksVisibility.HIDE) {
            // Hide visible tasks hidden by context
            taskElementsWithMe.filter { it.isVisible && it.hiddenByContext() }.forEach { it.isVisible = false }
        }

        // Only for Context
        if (path.type == Path.Type.CONTEXT) {
            // Hides tasks whose inherited contexts lack path.id. The next line then shows any task
            // with visible children again, so a matching task keeps its chain of parents.
            taskElementsWithMe.filter { !it.inheritedContexts.ids().contains(path.id) }.forEach { it.isVisible = false }
            taskElementsWithMe.filter { it.hasVisibleChildren() }.forEach { it.isVisible = true }

        }

        // The sequence is lazy, so each hiddenAsEmptyParent test sees the hides already made
        // earlier in the same reversed walk. Reversing the order changes which elements are
        // settled first.
        taskElementsWithMe.toList().asReversed().asSequence().filter(TaskElement::hiddenAsEmptyParent).forEach { it.isVisible = false }
        // ***************************************** Contour Elements ************************************************ //
        taskElementsWithMe.filter(TaskElement::canBeContoured).forEach { it.isContoured = it.newContourValue() }
        // ******************************************* Filter by star ************************************************ //
        if (filterByStar) {
            // The star filter runs after contouring, so isContoured reflects visibility before
            // star hiding.
            taskElementsWithMe.filter { it.isVisible && it.hiddenByStar() }.forEach { it.isVisible = false }
        }

        // Returns the element with its children, or an empty list for a block without visible tasks
        return if ((element !is BlockElement || element.allTaskChildren.any { it.isVisible }))
            // A block with no visible task yields an empty list. Any other element yields itself
            // and all its children, including hidden ones.
            element.plus(element.allChildren) else listOf()
    }

    /**
     * Only single-day mode produces virtual tasks, and only when the box still exists in Realm.
     */
    fun fillVirtualTasks(blockElement: BlockElement) {
        val boxEntity = DataStorage.getBoxById(sectionRealm, blockElement.id())
        if (timeMode == TimeMode.SINGLE_DAY && boxEntity != null) {
            val schedules = boxEntity.schedules
            val result = schedules.filter { it.isValid }
            result.forEach {
                // date is null in all-time mode, but this branch runs only in single-day mode,
                // where the factories and to* methods supply a date.
                val virtualTaskElements = TaskUtils.getVirtualTasks(it, date)
                virtualTaskElements.forEach { scheduleVirtualElement ->
                    scheduleVirtualElement.section = this
                    scheduleVirtualElement.params = panelParams
                    scheduleVirtualElement.setParentElement(blockElement)
                    blockElement.addChild(scheduleVirtualElement)
                    // Virtual tasks get the same section, params and parent wiring as real ones in
                    // fillChildren, so both kinds sit in one hierarchy.
                    elements[scheduleVirtualElement.virtualInstanceId] = scheduleVirtualElement
                }
            }
            // Watches every schedule of the box, including ones filtered out above as invalid.
            realmUpdater?.addEntitiesChangeListener(change.schedule) { realm ->
                schedules.map { DataStorage.getScheduleById(realm, it.id()) }
            }
        }
    }

    /**
     * Recursively builds the tree below a block or real task. Any other element type throws.
     */
    override fun fillChildren(element: AbstractListElement) {
        val isBlock = element is BlockElement
        val children = if (isBlock) DataStorage.getBoxById(sectionRealm, element.id()).tasks else {
            // We should add children only to BlockElements or Real Task Elements
            if (element is RealTaskElement)
                element.taskEntity.children
            else
                throw IllegalArgumentException("Children elements for non-BlockElement and non-RealTaskElement classes are forbidden.")
        }

        // Completed and invalid tasks are dropped here, so no subtree of a completed task is ever
        // built.
        val result = children.where().equalTo("completed", false).findAll().filter(RealmObject::isValid)

        result.forEach {
            // Each loaded task gets its own change listener.
            realmUpdater?.addEntityChangeListener(change.task) { realm -> DataStorage.getTaskById(realm, it.id()) }
            val childElement = RealTaskElement.fromTaskEntity(it)
            childElement?.apply {
                section = this@StructuralTasksSection
                params = panelParams
                setParentElement(element)
                elements[it.id()] = this
                element.addChild(this)
                // Recurses depth-first, so a child's whole subtree is built before its next
                // sibling.
                fillChildren(this)
            }
        }
        // Virtual tasks are appended after all real children of a block.
        if (isBlock) fillVirtualTasks(element as BlockElement)
    }

    override fun calculateTasks(): HighLevelElementsList {
        return HighLevelElementsList()
    }

    override fun completeItem(task: RealTaskElement) {
        // A task with uncompleted subtasks is not completed; the user gets a warning toast
        // instead.
        if (DataStorage.hasNotCompletedChildren(sectionRealm, task.id()))
            ToastUtils.showToast(R.string.warning_message_complete_subtasks)
        else {
            DataStorage.setCompleted(sectionRealm, task.id(), DataStorage.EmptyChangeListener())
        }
    }

    /**
     * Tasks cannot be un-completed from this section; both the action and its reload throw.
     */
    override fun decompleteItem(task: RealTaskElement) {
        throw UnsupportedOperationException("StructuralTasksSection doesn't support this operation")
    }

    /**
     * Reloads the narrowest scope that exists: the parent task, then the parent box, then the
     * whole section.
     */
    override fun completeItemReload(task: RealTaskElement) {
        completedTasks?.reload(false)

        val parentBox = task.parent
        val parentTask = task.getParentTask()
        when {
            parentTask != null -> reload(parentTask, true)
            parentBox != null -> reload(parentBox, true)
            else -> reload(true)
        }
    }

    override fun decompleteItemReload(task: RealTaskElement) {
        throw UnsupportedOperationException("StructuralTasksSection doesn't support this operation")
    }

    override fun reloadedElement(element: AbstractListElement): AbstractListElement {
        return element // Returns the element unchanged
    }

    fun changeExpandState(element: AbstractListElement) {
        if (element !is TaskElement) return
        // The flag is written inside a Realm transaction. If sectionRealm is null nothing is
        // written, but the element is still reloaded.
        sectionRealm?.executeTransaction { _ -> element.isRolled = !element.isRolled }
        reload(element, true)
    }

    /**
     * Counts visible tasks with no due date or with compare(date, dueDate) below zero. For
     * example, a task due after the selected date counts here, and one due on or before it counts
     * in getDueItemsCount.
     */
    fun getNormalItemsCount(): Int {
        return items.filterIsInstance<TaskElement>().filter { it.isVisible }.count {
            it.dueDate == null || compare(date, it.dueDate!!) < 0
        }
    }

    /**
     * Together with getNormalItemsCount this splits every visible task into exactly one of the two
     * groups.
     */
    fun getDueItemsCount(): Int {
        return items.filterIsInstance<TaskElement>().filter { it.isVisible }.count {
            it.dueDate != null && compare(date, it.dueDate!!) >= 0
        }
    }

    // ************************************************************************************************************* //
    // ************************************************** Events *************************************************** //
    // ************************************************************************************************************* //

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleUpdateTask(event: HideUntilChecker.UpdateHideUntil) = reload(true)

    /**
     * createAllTasks and createByContext build identical configurations, and both always subscribe
     * to the event bus.
     */
    companion object Factory {
        fun createTodayNow(path: TasksSection.Path, filterByStar: Boolean, needToSubscribe: Boolean, showRolled: Boolean) = StructuralTasksSection(path, TimeMode.SINGLE_DAY, TodayMode.NOW,
                InactiveTasksVisibility.HIDE, filterByStar, showRolled, needToSubscribe, MlDate.today())

        fun createTodayLater(path: TasksSection.Path, filterByStar: Boolean, needToSubscribe: Boolean, showRolled: Boolean) = StructuralTasksSection(path, TimeMode.SINGLE_DAY, TodayMode.LATER,
                InactiveTasksVisibility.SHOW_GHOSTED, filterByStar, showRolled, needToSubscribe, MlDate.today())

        fun createFutureDay(path: TasksSection.Path, date: MlDate, filterByStar: Boolean, needToSubscribe: Boolean, showRolled: Boolean) = StructuralTasksSection(path, TimeMode.SINGLE_DAY, TodayMode.OFF,
                InactiveTasksVisibility.SHOW_GHOSTED, filterByStar, showRolled, needToSubscribe, date)

        fun createAllTasks(path: TasksSection.Path, filterByStar: Boolean) = StructuralTasksSection(path, TimeMode.ALL_TIME, TodayMode.OFF,
                InactiveTasksVisibility.SHOW_GHOSTED, filterByStar, false, true, null)

        fun createByContext(path: TasksSection.Path, filterByStar: Boolean) = StructuralTasksSection(path, TimeMode.ALL_TIME, TodayMode.OFF,
                InactiveTasksVisibility.SHOW_GHOSTED, filterByStar, false, true, null)
    }

    /**
     * Initializes the backing fields from the constructor parameters, since those properties are
     * declared without initializers.
     */
    init {
        this.path = path
        this.timeMode = timeMode
        this.todayMode = todayMode
        this.date = date
        this.showRolled = showRolled
        this.visibility = visibility
        this.filterByStar = filterByStar
    }
}
