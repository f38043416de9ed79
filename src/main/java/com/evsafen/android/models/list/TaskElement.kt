/*
 * Abstract node for a task in a draggable tree list. Subclasses supply the stored task data, while
 * the shared code here walks mChildren and mParent to work out visibility, inherited contexts,
 * rolled state and row type. leftOffset, isVisible and params are mutable UI state set from
 * outside. params must be assigned before getType can report an expandable row. Inherited values
 * merge the node's own data with its ancestors' data one level per recursive call.
 */
package com.evsafen.android.models.list

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.date.MlTime
import com.evsafen.android.date.compare
import com.evsafen.android.dnd.DraggableListElement
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.reminders.ReminderType
import com.evsafen.android.reminders.interval.MlInterval
import com.evsafen.android.sections.TasksSection
import io.realm.RealmList

abstract class TaskElement() : DraggableListElement() {

    abstract override fun id(): String?
    abstract fun getParentTask(): TaskElement?
    abstract fun getDepthLevel(): Int
    abstract val isNotePresent: Boolean
    abstract val isCompleted: Boolean
    abstract val isStarred: Boolean
    abstract val title: String
    abstract var isRolled: Boolean
    abstract val isActive: Boolean
    abstract override fun equals(other: Any?): Boolean
    abstract val huReminder: ReminderType
    abstract val contextReminder: ReminderType
    abstract val isInheritsStar: Boolean
    abstract val priority: Int
    abstract val hideUntilDate: MlDate?
    abstract val hideUntilTime: MlTime?
    abstract val dueDate: MlDate?
    abstract val dueTime: MlTime?
    abstract val contexts: RealmList<ContextEntity>
    abstract val inheritedHideUntilDateTime: MlDateTime?
    abstract val snoozedUntilDateTime: MlDateTime
    abstract val lastCompletion: Long
    abstract val lastModification: Long
    abstract var isContoured: Boolean

    var leftOffset: Int = 0
    var isVisible: Boolean = false
    var params: TasksSection.PanelParams? = null

    /**
     * Clears leftOffset across the whole subtree. Every child must be a TaskElement, or the cast
     * throws.
     */
    fun resetOffset() {
        leftOffset = 0
        for (child in mChildren) {
            (child as TaskElement).resetOffset()
        }
    }

    /**
     * Searches the subtree depth-first and stops at the first visible descendant. A node with no
     * task children gives false.
     */
    fun hasVisibleChildren(): Boolean =
            mChildren
                    .filterIsInstance<TaskElement>()
                    .let { if (it.isEmpty()) false else it.any { it.isVisible || it.hasVisibleChildren() } }

    /**
     * True if some task child is not visible or itself has hidden children.
     */
    fun hasHiddenChildren(): Boolean =
            mChildren
                    .filterIsInstance<TaskElement>()
                    .let { if (it.isEmpty()) false else it.any { !it.isVisible || it.hasHiddenChildren() } }

    /**
     * Builds a new set on each call from the node's own contexts plus all of its ancestors'
     * contexts. Duplicates collapse by ContextEntity equality.
     */
    val inheritedContexts: Set<ContextEntity>
        get() {
            val res = hashSetOf<ContextEntity>()
            res.addAll(contexts)
            (mParent as? TaskElement)?.let { res.addAll(it.inheritedContexts) }
            return res
        }

    val inheritedHideUntilDate: MlDate?
        get() = inheritedHideUntilDateTime?.mlDate

    /**
     * True if this node or any ancestor is rolled. hasRolledParents below does the same check but
     * leaves out the node itself.
     */
    fun isInheritsRolled(): Boolean =
            if (isRolled) true
            else if (mParent is TaskElement) (mParent as TaskElement).isInheritsRolled()
            else false

    fun hasRolledParents(): Boolean =
            if (mParent is TaskElement) (mParent as TaskElement).isInheritsRolled() else false


    // 2: expandable row with a triangle, 1: plain row
    override fun getType(): Int {
        // Returns 2 only when params has an allowTriangle that returns true and there is at least
        // one child. Null params or a leaf node gives 1.
        if (params?.allowTriangle?.invoke() == true && mChildren.size > 0)
            return 2
        else return 1
    }

    /**
     * Both elements must be valid, so two invalid elements never count as the same item.
     */
    override fun areItemsTheSame(other: AbstractListElement) =
            other is TaskElement && isValid() == other.isValid() && isValid()
                    && id() == other.id() && getType() == other.getType()

    /**
     * Only isContoured is compared, so changes to any other field do not count as a content
     * change.
     */
    override fun areContentsTheSame(other: AbstractListElement) =
            other is TaskElement && isContoured == other.isContoured

    /**
     * True only when compare of the due date against the inherited hide-until date returns 1 and
     * the due date equals the given date. A task without a due date gives false.
     */
    fun isDueDatePhantom(date: MlDate): Boolean =
            dueDate?.let { compare(it, inheritedHideUntilDateTime?.mlDate) == 1
                    && it == date }
                    ?: false

    /**
     * Runs from the inherited hide-until timestamp onward with no end. It is Empty when nothing is
     * inherited.
     */
    val hideUntilInterval: MlInterval
        get() = inheritedHideUntilDateTime?.let { MlInterval.RightSemiInfinite(it.timeStamp) }
                ?: MlInterval.Empty

}
