/*
 * Builds the list section of completed tasks, which is either absent when hidden, a single
 * collapsed header element, or an open block whose children are the completed tasks. When open,
 * calculateTasks registers change listeners on a new RealmUpdater, then fillChildren fetches tasks
 * through getCompletedTasks, which also records totalCount, and links them under the block,
 * filtered and ordered by completion time. With loadOnDemand, only page times 30 tasks are shown
 * and a trailing load-more element raises page and reloads; otherwise every task is shown.
 * Changing isHidden, isClosed or the date triggers a reload.
 */
package com.evsafen.android.sections

import android.view.View
import com.evsafen.android.R
import com.evsafen.android.date.MlDate
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.plus
import com.evsafen.android.models.SortingOrder
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.ClosableBlockElement
import com.evsafen.android.models.list.CompletedTasksElement
import com.evsafen.android.models.list.LoadMoreElement
import com.evsafen.android.models.list.NoTasksElement
import com.evsafen.android.models.list.RealTaskElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.reminders.RemindersAlgorithm
import io.realm.Sort
import java.util.Collections
import timber.log.Timber

/**
 * A section for displaying completed tasks
 */
open class CompletedTasksSection(
        var path : TasksSection.Path,
        var date : MlDate?,
        private val timeMode : TasksSection.TimeMode,
        var sortingOrder : SortingOrder,
        val contextId : String?, // Used only when timeMode is neither ALL_TIME nor SINGLE_DAY
        val loadOnDemand : Boolean,
        val showHiddenCross : Boolean,
        val showEmptyElement : Boolean
) : TasksSection(true) {

    /**
     * Hiding makes calculateTasks return an empty list and isEmpty report true; each assignment
     * reloads the section.
     */
    var  isHidden : Boolean = false
        set(value) {
            field = value
            reload(false)
        }

    /**
     * Optional sibling section that decompleteItemReload refreshes, so a task that is no longer
     * completed can appear there.
     */
    var structuralTasks : StructuralTasksSection? = null

    // Whether this section is collapsed; switched by onToggle
    var isClosed : Boolean = true
        set(value) {
            field = value
            reload(true)
        }

    override val panelParams = PanelParams({ true }, { false }, { false }, { false }, { false })

    /**
     * Counts as empty when the section is hidden, collapsed, or when sectionRealm has been closed.
     */
    override fun isEmpty() : Boolean = isHidden || isClosed || (sectionRealm != null && sectionRealm!!.isClosed)

    // Called after the section has been toggled
    var onClick : () -> Unit = {}

    /**
     * Shared by the collapsed header's icon and the closable block's close action; flipping
     * isClosed reloads the section before onClick runs.
     */
    val onToggle : () -> Unit = {
        isClosed = !isClosed
        onClick()
    }

    /**
     * Visibility follows mFilter: task elements only while completed, any other element always.
     */
    override fun isVisibleNow(element: AbstractListElement) = mFilter.invoke(element)

    /**
     * Tasks shown here are already completed, so both completion entry points throw.
     */
    override fun completeItem(task: RealTaskElement) = throw UnsupportedOperationException("CompletedTasks doesn't support completion")

    override fun completeItemReload(task: RealTaskElement) = throw UnsupportedOperationException("CompletedTasks doesn't support completion")

    /**
     * Writes the uncompleted state through DataStorage, then reruns the reminders computation
     * after the change.
     */
    override fun decompleteItem(task: RealTaskElement) {
        DataStorage.setUncompleted(sectionRealm, task.id(), DataStorage.EmptyChangeListener())
        RemindersAlgorithm.run()
    }

    override fun decompleteItemReload(task: RealTaskElement) {
        // The structural section is refreshed first, then this section reloads around the task.
        structuralTasks?.reload(false)

        reload(task, true)
    }

    override fun fillChildren(el: AbstractListElement) {
        if (el !is BlockElement) return

        // This call loads the first page (or every task) and sets totalCount, which loadOnDemand
        // needs to compute the remainder.
        val tasks = getCompletedTasks(loadOnDemand)

        tasks.forEach { it.section = this }
        tasks.forEach { linkElements(el, it) }

        // Both paths relink the block's children after filtering and sorting; loadOnDemand also
        // caps them at the current page size.
        if (loadOnDemand)
            loadOnDemand(el)
        else
            loadAll(el)

        // For example, with no completed tasks and showEmptyElement set, the block gets a single
        // NoTasksElement.
        if (el.allChildren.isEmpty() && showEmptyElement)
            linkElements(el, NoTasksElement())
    }

    /**
     * The element followed by all of its children.
     */
    override fun reloadSubHierarchy(element: AbstractListElement): List<AbstractListElement> =
            element + element.allChildren

    /**
     * Orders task elements by lastCompletion: RECENT_UP negates the ascending result so the most
     * recent completion comes first, CHRONOLOGICAL keeps the oldest first, and any other order or
     * any non-task pair compares as equal.
     */
    private val mComparator = Comparator<AbstractListElement> { o1, o2 ->
        if (o1 is TaskElement && o2 is TaskElement) {
            val date1 = o1.lastCompletion
            val date2 = o2.lastCompletion

            if (sortingOrder == SortingOrder.RECENT_UP)
                (-when {
                    date1 < date2 -> -1
                    date1 == date2 -> 0
                    else -> 1
                })
            else if (sortingOrder == SortingOrder.CHRONOLOGICAL)
                when {
                    date1 < date2 -> -1
                    date1 == date2 -> 0
                    else -> 1
                }
            else 0
        } else 0
    }

    private var mFilter : (AbstractListElement) -> Boolean = { e ->
        if (e is TaskElement) e.isCompleted else true
    }

    override fun calculateTasks(): HighLevelElementsList {
        if (isHidden)
            return HighLevelElementsList()

        // Collapsed state: one header element whose icon click expands the section.
        if (isClosed) {
            val el = CompletedTasksElement()
            el.onIconClick = onToggle
            return HighLevelElementsList().apply { add(el) }
        } else {
            val el = getBlockElement()
            el.name = getResString(R.string.info_title_completed)

            val tasks = DataStorage.getAllCompletedTasks(sectionRealm)

            // A new updater is built on each open calculation and stored before fillChildren runs,
            // because getCompletedTasks adds its per-task listeners to whatever realmUpdater holds
            // at that moment.
            val rs = RealmUpdater.create()

            rs.addEntityChangeListener(DataStorage.getAppEntity(sectionRealm), change.app)
            rs.addEntitiesChangeListener(DataStorage.getAllBoxes(sectionRealm), change.box)
            rs.addEntitiesChangeListener(DataStorage.getAllContexts(sectionRealm), change.context)
            rs.addLazyChangeListener(tasks, change.completedList)
            realmUpdater = rs

            fillChildren(el)

            return HighLevelElementsList().apply {
                add(el)

                // The returned list is also kept as mCache.
                mCache = this
            }
        }
    }

    // Page will be incremented on each "load more" click
    private var page = 1

    /**
     * Number of matching completed tasks, refreshed by every getCompletedTasks call.
     */
    private var totalCount = 0

    fun loadOnDemand(el: BlockElement) {
        // For example, page 2 caps the block at 60 tasks.
        val pageSize = page * mDefaultLoadCount

        if (pageSize == 0) return

        var children = el.getAllChildren(mFilter, mComparator)

        if (children.size > pageSize)
            children = children.subList(0, pageSize)

        // Add the first <pageSize> tasks. those that cannot be loaded will be loaded with "load" click
        children.forEach { linkElements(el, it) }

        // Tasks left out; e.g. 75 matches on page 1 show 30 and leave 45, which becomes
        // mAllItemsCount.
        val difference = totalCount - children.size

        if (difference > 0) {
            // show "load more" element
            val loadMoreElement = LoadMoreElement().apply {
                section = this@CompletedTasksSection

                mOnLoadMore = View.OnClickListener {
                    // load the next page, e.g. if page == 1, load [30; 60)
                    val from = (page * mDefaultLoadCount)
                    page++
                    val to = (page * mDefaultLoadCount)

                    // Fetching the range also refreshes totalCount and registers listeners for
                    // those tasks; reload then rebuilds the block with the new page value.
                    val nextPage = getCompletedTasks(from, to)
                    Collections.addAll(nextPage)
                    reload()
                }
                mOnLoadAll = View.OnClickListener {
                    // Jumps far enough to cover every task: 75 tasks give page 3 and a cap of 90.
                    page = (totalCount / mDefaultLoadCount) + 1
                    reload()
                }

                mAllItemsCount = difference.toLong()
            }

            linkElements(el, loadMoreElement)
        }
    }

    fun loadAll(el: BlockElement) {
        val children = el.getAllChildren(mFilter, mComparator)

        // Add all the filtered and sorted tasks
        children.forEach { linkElements(el, it) }
    }

    /**
     * An upper bound of -1 means no reordering and no slicing.
     */
    fun getCompletedTasks(onDemand: Boolean) : MutableList<AbstractListElement> =
            if (onDemand) getCompletedTasks(0, page * mDefaultLoadCount) else getCompletedTasks(0, -1)

    fun getCompletedTasks(from: Int, to: Int) : MutableList<AbstractListElement> {
        var taskEntities = getAllCompletedTasks()

        // Counted before slicing, so it is the full match count, not the page size.
        totalCount = taskEntities.size

        if (to != -1) {
            // Ordered as displayed first, so that a page holds the tasks that come first.
            val all = RealTaskElement.fromTaskEntityList(taskEntities)
            val entities = taskEntities
            // Sorting indices lets the entities follow the order mComparator gives their element
            // wrappers, since the comparator works on elements, not entities.
            taskEntities = entities.indices.sortedWith(Comparator<Int> { a, b -> mComparator.compare(all[a], all[b]) }).map { entities[it] }
            // The upper bound is clamped to the list size: from 30 to 60 over 45 tasks yields the
            // tasks at positions 30 to 44.
            taskEntities = taskEntities.subList(from, Math.min(to, taskEntities.size))
        }

        // Track changes of the loaded tasks
        realmUpdater?.addEntitiesChangeListener(taskEntities, change.task)

        val tasks = RealTaskElement.fromTaskEntityList(taskEntities)

        tasks.forEach { it.params = panelParams }
        // Every loaded task gets this section's panel parameters and starts visible.
        tasks.forEach { it.isVisible = true }

        return tasks.toMutableList()
    }

    /**
     * The source depends on timeMode: ALL_TIME queries by path, SINGLE_DAY by path and date with
     * descending storage order for RECENT_UP, any other mode the tasks of contextId, or none when
     * it is null.
     */
    fun getAllCompletedTasks() : List<TaskEntity> =
            when {
                timeMode == TasksSection.TimeMode.ALL_TIME -> DataStorage.getCompletedTasks(sectionRealm, path)
                timeMode == TasksSection.TimeMode.SINGLE_DAY -> DataStorage.getCompletedTasks(sectionRealm, path, date, if (sortingOrder == SortingOrder.RECENT_UP) Sort.DESCENDING else Sort.ASCENDING)
                contextId != null -> DataStorage.getTasksWithContext(sectionRealm, contextId)
                else -> ArrayList<TaskEntity>()
            }

    /**
     * With showHiddenCross the block carries a close action that collapses the section through
     * onToggle, and its creation is logged.
     */
    fun getBlockElement() : BlockElement =
            if (showHiddenCross) {
                val it = ClosableBlockElement(ClosableBlockElement.OnClose{ onToggle() })
                Timber.i("VH element created: $it[$this]")
                it
            } else BlockElement()

    /**
     * Changes the queried day, which only affects SINGLE_DAY mode; the section reloads at once.
     */
    fun configureDate(newDate: MlDate) {
        this.date = newDate
        reload()
    }

    companion object {
        /**
         * Page size for on-demand loading.
         */
        private const val mDefaultLoadCount = 30
    }

}
