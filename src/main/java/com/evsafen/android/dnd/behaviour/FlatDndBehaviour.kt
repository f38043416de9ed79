/*
 * Adds rules for a flat reorder in which the dragged element trades places with the target while
 * the target box id is tracked. `initFlatDnd` records the dragged element and, for a schedule
 * element, its box id. `moveItems` swaps two positions and updates `scheduleBoxId` when the target
 * is a block. `getDraggyFabData` turns a position into a box id and an index local to the nearest
 * block above.
 */
package com.evsafen.android.dnd.behaviour

import com.evsafen.android.dnd.DraggyFabData
import com.evsafen.android.dnd.moveIsUp
import com.evsafen.android.extensions.positionIsCorrect
import com.evsafen.android.extensions.swapItemsAtPositions
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.BottomPaddingElement
import com.evsafen.android.models.list.EmptyStateElement
import com.evsafen.android.models.list.MessageElement
import com.evsafen.android.models.list.ScheduleElement

class FlatDndBehaviour : DndBehaviour() {

    var draggedElement: AbstractListElement? = null
        private set
    var scheduleBoxId: String? = null
        private set

    fun initFlatDnd(draggedElement: AbstractListElement?) {
        this.draggedElement = draggedElement
        if (draggedElement is ScheduleElement) scheduleBoxId = draggedElement.box?.id()
    }

    override fun canMoveItems(fromPosition: Int, toPosition: Int): Boolean {
        // Adds a range check and refuses the bottom padding as a target.
        return super.canMoveItems(fromPosition, toPosition) && elements.positionIsCorrect(toPosition) && elements[toPosition] !is BottomPaddingElement
    }

    /**
     * Indexes without checking range, so callers must pass positions already accepted by
     * `canMoveItems`; the parameter shadows the property, hence `this.`.
     */
    fun moveItems(fromPosition: Int, toPosition: Int, scheduleBoxId: String?): Boolean {
        val targetElement = elements[toPosition]
        if (targetElement is BlockElement) {
            this.scheduleBoxId = targetElement.id()
            // On an upward move onto a block, a non-null caller-supplied id replaces the block's
            // own id.
            if (moveIsUp(fromPosition, toPosition) && scheduleBoxId != null) this.scheduleBoxId = scheduleBoxId
        }
        elements.swapItemsAtPositions(fromPosition, toPosition)
        return true
    }

    fun getDraggyFabData(position: Int, inList: Boolean, defaultBoxId: String,
                         blockParentBoxId: String?, scheduleParentBoxId: String?,
                         defaultPosition: Int?): DraggyFabData {
        val element = upperElement(position)
        // Null outside the list; otherwise the parent box of a block or schedule element above,
        // falling back to `defaultBoxId`.
        val boxId: String? = when {
            inList.not() -> null
            element is BlockElement -> blockParentBoxId ?: defaultBoxId
            element is ScheduleElement -> scheduleParentBoxId ?: defaultBoxId
            else -> defaultBoxId
        }
        // Outside the list, the index is 0 when an empty state is shown or `defaultPosition` is
        // null.
        val elementIndex = if (inList) elements.indexOf(draggedElement).let(::getLocalPosition)
        else elements.any { it.javaClass == EmptyStateElement::class.java }.let {
            if (!it && defaultPosition != null) defaultPosition else 0
        }
        return DraggyFabData(boxId, null, elementIndex)
    }

    /**
     * Counts from the nearest block above: in `[Block, Task, Task, Block, Task]` position 2 gives
     * 2 - 0 - 1 = 1 and position 4 gives 0. With no block above, one is subtracted if any message
     * exists.
     */
    internal fun getLocalPosition(position: Int): Int {
        if (elements.any { it.javaClass == EmptyStateElement::class.java }) return 0
        var i = position
        while (elements.positionIsCorrect(i)) {
            if (elements[i] is BlockElement) return position - i - 1
            i--
        }
        if (elements.any { it.javaClass == MessageElement::class.java }) return position - 1
        else return position
    }

    fun wasModelChanged(oldPosition: Int, newPosition: Int): Boolean {
        return oldPosition != newPosition
    }
}
