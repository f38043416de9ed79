package com.evsafen.android.sections

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.extensions.allTaskChildren
import com.evsafen.android.extensions.isChildOfDueDatePhantom
import com.evsafen.android.extensions.parentTasks
import com.evsafen.android.models.list.RealTaskElement
import com.evsafen.android.models.list.TaskElement

/**
 * Visibility of tasks in future day. Visible tasks in future day:
 * - have inheritedHideUntilDate == date
 * - have due date == date
 * - have parent that is showed in future day date
 * - doesn't have inheritedHideUntilDate or its inheritedHideUntilDate <= date
 */
internal fun TaskElement.visibleInFutureDay(date: MlDate): Boolean {

    // have inherited hide until date == date
    if (inheritedHideUntilDate == date) {
        // Exact match on the inherited hide-until day shows the task even if its parent is not
        // shown on that day.
        return true
    }

    // have due date == date
    if (isDueDatePhantom(date)) {
        // A phantom for this date shows the task regardless of any hide-until date it has.
        return true
    }

    // have parent that is showed in future day date
    if (isChildOfDueDatePhantom(date)
            // and doesn't have inheritedHideUntilDate or its inheritedHideUntilDate <= date
            && (inheritedHideUntilDate == null || date >= inheritedHideUntilDate!!)
    ) {
        // A child of a due date phantom is shown unless it is still hidden past this date, e.g.
        // inherited hide-until on day 12 hides it on day 10 but shows it on day 12 and later.
        return true
    }

    return false
}

/**
 * Visibility in today: either it has no inherited hide until date
 * or its inherited hide until date time has already passed.
 */
internal fun TaskElement.visibleInTodayNow() =
        // 1. doesn't have inheritedHideUntilDate
        inheritedHideUntilDate == null
                || // 2. or its inheritedHideUntilDateTime <= than now (day part doesn't matter by this time)
                (inheritedHideUntilDateTime != null
                        && inheritedHideUntilDateTime!! <= MlDateTime.now())

/**
 * Visibility in today below line: inheritedHideUntilDate is today,
 * inheritedHideUntilDateTime is not null and is later than now.
 */
internal fun TaskElement.visibleInTodayLater() =
        // 1. inheritedHideUntilDate today
        inheritedHideUntilDate != null
                && inheritedHideUntilDate == MlDate.today()
                &&
                // 2. inheritedHideUntilDateTime is not null
                (inheritedHideUntilDateTime != null
                        && // 3. inheritedHideUntilDateTime > than now (day part doesn't matter by this time)
                        inheritedHideUntilDateTime!! > MlDateTime.now())

/**
 * Only visible tasks with inherited contexts can be hidden here; one inactive context is enough to
 * hide the task.
 */
internal fun TaskElement.hiddenByContext(): Boolean {
        if (this.isVisible && inheritedContexts.isNotEmpty()) {
            return inheritedContexts.any { !it.isActive }
        }

        return false
    }

/**
 * Hidden only when visible, not inheriting a star and not contoured, so a contoured parent
 * survives the star filter.
 */
internal fun TaskElement.hiddenByStar() = isVisible && !isInheritsStar && !isContoured

internal fun TaskElement.hiddenAsEmptyParent(): Boolean {
    // True only when no child is both valid and visible while the entity still has at least one
    // uncompleted child.
    if (this is RealTaskElement && isVisible && haveNotVisibleChildren) {
        return this is RealTaskElement
                && taskEntity.children.size > 0 && taskEntity.children.any { !it.isCompleted }
    }

    return false
}

private val RealTaskElement.haveNotVisibleChildren: Boolean
    get() {
      // Children that are not RealTaskElement are ignored, so a task whose only children are
      // phantoms counts as having no visible children.
      return this.children
          .filterIsInstance<RealTaskElement>()
          .filter {
            it.isValid && it.isVisible
          }.isEmpty()
    }

internal fun TaskElement.canBeContoured(): Boolean {
    return this is RealTaskElement
            && isVisible
            && type == 2
            // this means that we want to show star contour only if there are children
            // or rather no children != no children to show, so that means that for the user
            // there are no children
            && children.isNotEmpty()
}

/**
 * Returns value that should be put in TaskElement.contourValue field and
 * be shown to the user. Not do the check for children count since it must have at least
 * one *visible* starred child.
 */
internal fun TaskElement.newContourValue() =
        type == 2
                && hasVisibleStarredChild

/**
 * Searches all task children, not only direct ones, and counts only those still visible.
 */
private val TaskElement.hasVisibleStarredChild
    get() = this.allTaskChildren
            .filterIsInstance<TaskElement>()
            .filter { it.isVisible }
            .any { it.isStarred }

internal fun TaskElement.makeParentsVisible() {
    // Every ancestor returned by parentTasks is forced visible so the task is not shown without
    // its chain.
    this.parentTasks.forEach { it.isVisible = true }
}
