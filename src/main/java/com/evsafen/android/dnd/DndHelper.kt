/*
 * Helpers for drag-and-drop: resolving an id to an entity of any type, expanding a task's unrolled
 * children into a flat element list, and telling move direction from two positions.
 */
package com.evsafen.android.dnd

import com.evsafen.android.db.DataStorage
import com.evsafen.android.models.entities.IEntity
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.TaskElement
import io.realm.Realm

/**
 * Lookup order is box, context, schedule, then task, and the first non-null result wins.
 */
fun Realm.getEntityById(id: String): IEntity<*>? =
        DataStorage.getBoxById(this, id)
                ?: DataStorage.getContextById(this, id)
                ?: DataStorage.getScheduleById(this, id)
                ?: DataStorage.getTaskById(this, id)

/**
 * Inserts this task's descendant TaskElements below it, recursing into each one that is not
 * rolled, and returns the index range covering the inserted elements. The range does not include
 * the task itself. For example, a task at 3 with leaf children A and B: B goes to 5, then A goes
 * to 5 and pushes B to 6, giving 5..6.
 */
fun TaskElement.insertChildren(
    elements: MutableList<AbstractListElement>,
    isChild: Boolean = false
): IntRange {
    val mainTaskPos = elements.indexOf(this)
    return if (childrenCount == 0 || isRolled) {
        IntRange(mainTaskPos, mainTaskPos)
    } else {
        this.children?.let {
            val ranges = mutableListOf<IntRange>()
            // Reversing mutates the children list in place. Inserting each child at the same slot
            // then restores the original order.
            it.reverse()
            it.filterIsInstance<TaskElement>().forEach {
                // Top-level children start two slots below the task; nested ones start one slot
                // below their parent.
                val position = mainTaskPos + if (isChild) 1 else 2
                val sizeBefore = elements.size
                elements.add(position, it)

                val range = it.insertChildren(elements, true)
                // Earlier children have been pushed down by this child and its descendants.
                val shift = elements.size - sizeBefore
                for (i in ranges.indices) {
                    ranges[i] = (ranges[i].first + shift)..(ranges[i].last + shift)
                }
                ranges.add(range)
            }

            val min = ranges.map { it.first }.minOrNull()
            val max = ranges.map { it.last }.maxOrNull()
            if (min != null && max != null) {
                min..max
            } else {
                mainTaskPos..mainTaskPos
            }
        } ?: IntRange(mainTaskPos, mainTaskPos)
    }
}

fun moveIsUp(fromPosition: Int, toPosition: Int): Boolean {
    // Equal positions count as neither up nor down.
    return fromPosition > toPosition
}

fun moveIsDown(fromPosition: Int, toPosition: Int): Boolean {
    return fromPosition < toPosition
}
