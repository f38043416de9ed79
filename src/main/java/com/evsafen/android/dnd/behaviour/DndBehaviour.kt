/*
 * Keeps a working copy of the list's elements for one drag session and decides which moves are
 * legal. `init` refills the list after `clear` resets both flags. `onStartDrag` then sets `active`
 * and strips the closable block group and the completed-tasks element, so later checks and edits
 * see the reduced list. `canMoveItems` can return true only while `active` is set, and FAB
 * placeholders may take part only when `draggyFab` is set. `moveDragItem` relocates a placeholder
 * and reports its old and new indexes.
 */
package com.evsafen.android.dnd.behaviour

import com.evsafen.android.dnd.UpdateIndexes
import com.evsafen.android.extensions.anyOf
import com.evsafen.android.extensions.copy
import com.evsafen.android.extensions.isInvalid
import com.evsafen.android.extensions.positionIsIncorrect
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.BottomPaddingElement
import com.evsafen.android.models.list.ClosableBlockElement
import com.evsafen.android.models.list.CompletedTasksElement
import com.evsafen.android.models.list.EmptyStateElement
import com.evsafen.android.models.list.FabPlaceHolderElement
import com.evsafen.android.models.list.MessageElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.utils.TaskUtils

open class DndBehaviour : IDragAndDropBehaviour {

    override var active = false
    override var draggyFab = false
    override var forbidden = false

    override val allowed: Boolean get() = !forbidden
    override val useStubElements: Boolean get() = active || draggyFab
    /**
     * False while a drag is already running or nothing has been loaded.
     */
    override val canStartDrag: Boolean get() = !active && !elements.isEmpty()

    override val elements: MutableList<AbstractListElement> = mutableListOf()

    override fun init(data: List<AbstractListElement>) {
        clear()
        elements.addAll(data)
    }

    override fun clear() {
        active = false
        draggyFab = false
        elements.clear()
    }

    override fun onStartDrag() {
        active = true
        // Compares exact runtime classes, so an element of a subclass alone does not trigger
        // removal, although the helpers themselves match with `is`.
        if (elements.any { it.javaClass == ClosableBlockElement::class.java }) removeClosableBlockElementGroup()
        if (elements.any { it.javaClass == CompletedTasksElement::class.java }) removeCompletedTasksElement()
    }

    // Removes the first closable block and everything after it, keeping padding and FAB placeholders.
    fun removeClosableBlockElementGroup() {
        val index = elements.indexOfFirst { it is ClosableBlockElement }
        if (index == -1) return
        // For a seven-item list whose first closable block is at index 3, items 3 to 6, minus any
        // padding or FAB placeholder among them, are removed one by one from `elements`.
        val endElements = elements.copy().filterIndexed { i, _ -> i >= index }.filterNot {
            it.anyOf(BottomPaddingElement::class, FabPlaceHolderElement::class)
        }
        endElements.forEach { elements.remove(it) }
    }

    fun removeCompletedTasksElement() {
        val completedTaskElement = elements.firstOrNull { it is CompletedTasksElement }
        if (completedTaskElement != null) {
            elements.remove(completedTaskElement)
        }
    }

    /**
     * Also rules on the target index: 0 is refused when the list starts with a block or a message,
     * and 1 is refused when a message directly followed by a block sits at positions 0–1 or 1–2.
     */
    override fun canMoveItems(fromPosition: Int, toPosition: Int): Boolean {
        if (forbidden) return false
        // Rejects when either position is out of range, before any indexing below.
        if (elements.positionIsIncorrect(fromPosition) || elements.positionIsIncorrect(toPosition)) {
            return false
        }
        val fromElement = elements[fromPosition]
        val toElement = elements[toPosition]

        // Missing leading elements on a shorter list are null.
        val firstElement = elements.getOrNull(0)
        val secondElement = elements.getOrNull(1)
        val thirdElement = elements.getOrNull(2)

        val isZeroPosition = toPosition == 0
        val isFirstPosition = toPosition == 1

        // Example: for `[Message, Block, Task]` with `active` true, moving from 2 to 1 fails on
        // the third clause, while moving from 1 to 2 passes when neither end is a FAB placeholder.
        return (!isZeroPosition || firstElement !is BlockElement) &&
                (!isZeroPosition || firstElement !is MessageElement) &&
                (!isFirstPosition || firstElement !is MessageElement || secondElement !is BlockElement) &&
                (!isFirstPosition || secondElement !is MessageElement || thirdElement !is BlockElement) &&
                active && (draggyFab || (fromElement !is FabPlaceHolderElement && toElement !is FabPlaceHolderElement))
    }

    /**
     * Returns an empty `UpdateIndexes` for an empty list or a negative position; otherwise
     * `remove` is set only if the placeholder was already present.
     */
    override fun moveDragItem(position: Int, fabElement: FabPlaceHolderElement): UpdateIndexes {
        if (elements.isNotEmpty() && position >= 0) {
            val updateIndexes = UpdateIndexes()
            val prevDragElementIndex = elements.indexOf(fabElement)
            if (prevDragElementIndex != -1) {
                elements.remove(fabElement)
                updateIndexes.remove = prevDragElementIndex
            }
            // An empty-state element at the top keeps its place, so a request for 0 inserts at 1;
            // positions past the end append.
            if (position == 0 && elements.size > 0 && elements[0] is EmptyStateElement) elements.add(1, fabElement)
            else if (position >= elements.size) elements.add(fabElement)
            else elements.add(position, fabElement)
            // Read back after insertion, so it reflects clamping: position 9 on a four-item list
            // (after removal) gives 4.
            updateIndexes.insert = elements.indexOf(fabElement)
            return updateIndexes
        } else return UpdateIndexes()
    }

    /**
     * Null for position 0 or whenever `positionIsIncorrect` reports the position.
     */
    internal fun upperElement(position: Int): AbstractListElement? {
        return if (!elements.positionIsIncorrect(position) && position != 0) elements[position - 1] else null
    }

    /**
     * Null for the last index or whenever `positionIsIncorrect` reports the position.
     */
    internal fun lowerElement(position: Int): AbstractListElement? {
        return if (!elements.positionIsIncorrect(position) && position != elements.lastIndex) elements[position + 1] else null
    }

    /**
     * Null elements, invalid elements and elements without an id count as level 0.
     */
    internal fun nestedLevel(element: AbstractListElement?): Int {
        return if (element != null && element.isInvalid.not() && element.id() != null) {
            calculateNestedLevel(element)
        } else 0
    }

    /**
     * Counts consecutive `TaskElement` ancestors: a task whose parent is a task whose parent is
     * not a task yields 0 + 1 = 1.
     */
    fun calculateNestedLevel(element: AbstractListElement?): Int {
        if (element == null || element !is TaskElement) {
            return 0
        }
        val parent = element.parent ?: return 0
        if (parent is TaskElement) {
            return calculateNestedLevel(parent) + 1
        }
        return 0
    }

    /**
     * Non-task elements have level 0; tasks defer to `TaskUtils`.
     */
    internal fun maxNestedLevel(element: AbstractListElement?): Int {
        return if (element is TaskElement) {
            TaskUtils.getMaxHierarchyLevel(element)
        } else 0
    }
}
