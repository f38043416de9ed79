/*
 * Shows the completed tasks of one day across all paths, and lets the caller flip the sorting
 * order.
 */
package com.evsafen.android.sections

import com.evsafen.android.date.MlDate
import com.evsafen.android.models.SortingOrder
import com.evsafen.android.models.list.NoTasksElement
import com.evsafen.android.models.list.TaskElement

class PastDayTasksSection(date: MlDate) : CompletedTasksSection(
        Path.all(),
        date,
        TimeMode.SINGLE_DAY,
        SortingOrder.CHRONOLOGICAL,
        null,
        false,
        false,
        false
) {
    /**
     * A section that shows only a NoTasksElement counts as non-empty.
     */
    override fun isEmpty(): Boolean {
        return isHidden
                || isClosed
                || sectionRealm?.isClosed ?: false
                || (items.none { it is TaskElement } && items.none { it is NoTasksElement })
    }

    /**
     * RECENT_UP becomes CHRONOLOGICAL; any other order becomes RECENT_UP.
     */
    fun invertSortingOrder() {
        sortingOrder = if(sortingOrder == SortingOrder.RECENT_UP)
            SortingOrder.CHRONOLOGICAL
        else
            SortingOrder.RECENT_UP
    }
}
