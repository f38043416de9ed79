package com.evsafen.android.sections

import com.evsafen.android.date.MlDate
import com.evsafen.android.models.SortingOrder
import com.evsafen.android.models.list.RealTaskElement
import com.evsafen.android.utils.Post

/**
 * The section with completed tasks for today.
 */
class CompletedTodayTasksSection : CompletedTasksSection(
        TasksSection.Path.all(),
        MlDate.today(),
        TasksSection.TimeMode.SINGLE_DAY,
        SortingOrder.RECENT_UP,
        null,
        false,
        true,
        true
) {
    /**
     * Un-completing the task also clears the week bar dots for the days it now falls on again.
     */
    override fun decompleteItem(task: RealTaskElement) {
        super.decompleteItem(task)

        val today = MlDate.today()

        // The task shows up again from its hide-until date, but not before today.
        var reappearDate = task.hideUntilDate
        // A missing or past hide-until date falls back to today; a task hidden until yesterday
        // clears today's dots.
        if (reappearDate == null || reappearDate < today) {
            reappearDate = today
        }
        Post.clearWeekBarDots(reappearDate)

        val dueDate = task.dueDate
        // A null due date clears only one day, and a due date equal to the first day is not
        // cleared twice.
        if (dueDate != null && dueDate != reappearDate) {
            Post.clearWeekBarDots(dueDate)
        }
    }
}
