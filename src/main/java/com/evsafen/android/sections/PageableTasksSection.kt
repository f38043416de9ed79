/*
 * Builds a paged, newest-first list of tasks grouped under per-day date blocks. calculateTasks
 * takes entities from the subclass, converts and sorts them, links the first loadedCount tasks
 * under date blocks, and appends a load-more element when tasks remain. That element's click
 * handlers append further tasks into the same result list, advance loadedCount and call
 * reload(true). loadedCount is the mutable state shared between calculateTasks and the click
 * handlers.
 */
package com.evsafen.android.sections

import android.view.View

import com.evsafen.android.R
import com.evsafen.android.date.formatFullString
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.DateBlockElement
import com.evsafen.android.models.list.LoadMoreElement
import com.evsafen.android.models.list.RealTaskElement
import com.evsafen.android.models.list.TaskElement

/**
 * Shows tasks newest first, grouped under date blocks, revealing loadedCount tasks and then
 * more on request. extractTimestamp supplies the time used for both the order and the grouping.
 */
abstract class PageableTasksSection(
        private var loadedCount: Int,
        private val loadMoreCount: Int,
        needToSubscribe: Boolean,
        val extractTimestamp: (TaskElement) -> Long
) : TasksSection(needToSubscribe) {

    /**
     * Keeps the starting page size as a floor for the clamp in calculateTasks.
     */
    private val firstPageSize = loadedCount

    /**
     * Ignores both arguments and always delegates to reload(true).
     */
    override fun reload(
            element: AbstractListElement,
            notifyChange: Boolean
    ) {
        reload(true)
    }

    /**
     * Children are linked by addElement, so the per-element hierarchy hooks here throw
     * UnsupportedOperationException.
     */
    override fun fillChildren(element: AbstractListElement): Nothing {
        throw UnsupportedOperationException()
    }

    override fun reloadSubHierarchy(
            element: AbstractListElement
    ): List<AbstractListElement> {
        throw UnsupportedOperationException()
    }

    override fun calculateTasks(): HighLevelElementsList {
        val taskEntities = entitiesToLoad()
        // Counts entities and drops by one per shown task, so 25 entities with 10 shown leave 15
        // for the load-more element.
        var allItemsCount = taskEntities.size
        val result = HighLevelElementsList()
        // Newest first
        val allTaskElements = taskEntities
                .mapNotNull {
                    RealTaskElement.fromTaskEntity(it)
                }
                .sortedBy { it -> extractTimestamp(it) }
                .asReversed()
        val loadedElements = allTaskElements.take(loadedCount)
        // Clamps the page size to what exists, but never below the first page size, so later
        // drop(loadedCount) starts right after the last shown task. With 3 tasks and a first
        // page of 10, it stays 10.
        loadedCount = loadedCount.coerceAtMost(loadedElements.size.coerceAtLeast(firstPageSize))
        loadedElements.forEach {
            addElement(result, it)
            allItemsCount--
        }

        // No load-more element is added when every task is already shown.
        if (allItemsCount > 0) {
            result.add(
                    createLoadMoreElement(
                            allItemsCount,
                            allTaskElements,
                            result
                    )
            )
        }
        return result
    }

    /**
     * The click listeners capture the full sorted list and the already built list, so clicks
     * extend that list in place instead of recomputing it.
     */
    fun createLoadMoreElement(
            allItemsCount: Int,
            taskElements: List<RealTaskElement>,
            list: MutableList<AbstractListElement>
    ) = LoadMoreElement().also { element ->
        element.section = this
        element.mAllItemsCount = allItemsCount.toLong()
        element.mOnLoadAll = View.OnClickListener {
            onLoadAllClick(taskElements, list)
        }
        element.mOnLoadMore = View.OnClickListener {
            onLoadMoreClick(taskElements, list)
        }
    }

    fun createDateBlockElement(
            date: MlDate?
    ) = DateBlockElement().also { element ->
        element.section = this
        element.date = date
        element.name = blockNameFromDate(date)
    }

    /**
     * With loadedCount 10, loadMoreCount 10 and 25 tasks, a click adds tasks 11 to 20 and sets
     * loadedCount to 20; the next adds 21 to 25 and caps it at 25.
     */
    private fun onLoadMoreClick(taskElements: List<RealTaskElement>, list: MutableList<AbstractListElement>) {
        taskElements
                .drop(loadedCount)
                .take(loadMoreCount)
                .forEach {
                    addElement(list, it)
                }
        loadedCount = (loadedCount + loadMoreCount).coerceAtMost(taskElements.size)
        reload(true)
    }

    /**
     * Adds every task past loadedCount, then sets loadedCount to the total so the next
     * calculateTasks shows all of them.
     */
    private fun onLoadAllClick(taskElements: List<RealTaskElement>, list: MutableList<AbstractListElement>) {
        taskElements
                .drop(loadedCount)
                .forEach {
                    addElement(list, it)
                }
        loadedCount = taskElements.size
        reload(true)
    }

    // Links the task under the date block of its day, creating the block if needed
    private fun addElement(list: MutableList<AbstractListElement>, element: RealTaskElement) {
        element.apply {
            isVisible = true
            section = this@PageableTasksSection
            params = panelParams
        }
        // Tasks are matched to blocks by calendar day, so two tasks from the same day share one
        // block.
        val date = MlDateTime(extractTimestamp(element)).mlDate
        val dateBlockElement = list
                .filterIsInstance<DateBlockElement>()
                .find { date == it.date }
                ?: createDateBlockElement(date).also { list.add(it) }
        linkElements(dateBlockElement, element)
        // Set to null after every link, so nothing cached from the earlier list contents is
        // reused.
        mCache = null
    }

    /**
     * Order does not matter here, since calculateTasks sorts by extractTimestamp.
     */
    abstract fun entitiesToLoad(): List<TaskEntity>

    /**
     * A null date gets the unknown-date string resource as its block name.
     */
    private fun blockNameFromDate(
            date: MlDate?
    ) = date?.formatFullString() ?: getResString(R.string.text_title_unknown_date)
}
