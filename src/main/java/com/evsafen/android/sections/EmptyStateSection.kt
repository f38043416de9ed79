/*
 * Decides whether to show a single empty-state element carrying message, by looking up sibling
 * sections through getSection. A section that is not present never counts as empty. The tasks case
 * needs an empty structural tasks section, together with either a hidden or closed completed-today
 * section or an empty completed-tasks section. Any other listed section being empty is enough on
 * its own.
 */
package com.evsafen.android.sections

import com.evsafen.android.models.list.EmptyStateElement

/**
 * The section with the message.
 */
class EmptyStateSection(
        var message: String
) : BaseSection() {
    override fun calculateItems(): HighLevelElementsList {
        val completedTodaySection = getSection(CompletedTodayTasksSection::class.java)
        val isCompletedTodaySectionInvisible = completedTodaySection != null
                && (completedTodaySection.isHidden || completedTodaySection.isClosed)

        val structuralTasksSection = getSection(StructuralTasksSection::class.java)
        val structuralTasksSectionEmpty: Boolean = structuralTasksSection?.isEmpty() ?: false

        val isCompletedTasksSectionClosedOrEmpty = isCompletedTodaySectionInvisible
                || (getSection(CompletedTasksSection::class.java)?.isEmpty() ?: false)

        // For example, an empty structural section with the completed-today section closed gives
        // true. An empty structural section with the completed-today section visible and completed
        // tasks present gives false.
        val isTasksEmptyState = if (structuralTasksSectionEmpty) isCompletedTasksSectionClosedOrEmpty
                else false

        // The empty state is shown as soon as any of the present sections is empty.
        val isEmptyState = isTasksEmptyState
                || (getSection(PastDayTasksSection::class.java)?.isEmpty() ?: false)
                || (getSection(ContextsSection::class.java)?.isEmpty() ?: false)
                || (getSection(SchedulesSection::class.java)?.isEmpty() ?: false)
                || (getSection(BoxesSection::class.java)?.isEmpty() ?: false)
                || (getSection(AllCompletedTasksSection::class.java)?.isEmpty() ?: false)
                || (getSection(RecentlyModifiedTasks::class.java)?.isEmpty() ?: false)

        val list = HighLevelElementsList()
        // The list holds either no elements or exactly one empty-state element owned by this
        // section.
        if (isEmptyState) list.add(EmptyStateElement(message).apply { section = this@EmptyStateSection })
        return list
    }
}
