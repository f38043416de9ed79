/*
 * Helpers for list elements: they collect ids, find the block that comes before a position in a
 * flat list, and test whether an element is valid. They also walk parent links up from a task and
 * task children down from any element. The up and down walks build sequences that other helpers
 * reuse, so topLevelParentTask and parentBlock depend on the nearest-first order of parentTasks.
 */
package com.evsafen.android.extensions

import com.evsafen.android.date.MlDate
import com.evsafen.android.models.entities.IHasId
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.models.list.VirtualTaskElement

fun Iterable<IHasId>.ids(): List<String>
{
	val res = mutableListOf<String>()
	forEach { res.add(it.id()) }
	return res
}

/**
 * Looks only at elements before elementIndex, capped at size, and returns the last block among
 * them. For example, index 5 checks positions 0 to 4, and index 0 gives null. A negative index is
 * not allowed.
 */
infix fun List<AbstractListElement>.blockFor(elementIndex: Int): BlockElement? =
	subList(0, Math.min(elementIndex, size))
		.filterIsInstance(BlockElement::class.java).lastOrNull()

/**
 * A null boxId matches the elements whose box is null.
 */
infix fun List<VirtualTaskElement>.filterInBox(boxId: String?): List<VirtualTaskElement> =
	this.filter { boxId == it.box?.id() }

/**
 * Removes this element from the parent's children and then clears the back link, in that order, so
 * neither side keeps the other.
 */
fun AbstractListElement.unlinkWithParentIfExist() {
	if (parent != null) {
		parent?.removeChild(this)
		setParentElement(null)
	}
}

val AbstractListElement.isInvalid: Boolean
	get() = !isValid

val AbstractListElement?.existAndInvalid: Boolean get() = this != null && isInvalid

val AbstractListElement?.canBeUsed: Boolean get() = this != null && isValid

val AbstractListElement?.canNotBeUsed: Boolean get() = !canBeUsed

val TaskElement.topLevelParentTask: TaskElement? get() = parentTasks.lastOrNull()

/**
 * If the direct parent is not a block, the block is taken from the parent of the outermost task in
 * the chain.
 */
val TaskElement.parentBlock: BlockElement?
	get() = if (parent is BlockElement) {
		parent as BlockElement
	} else {
		topLevelParentTask?.parent as? BlockElement
	}

/**
 * Builds the chain from the nearest parent to the outermost one and stops at the first parent that
 * is null or invalid.
 */
val TaskElement.parentTasks: Sequence<TaskElement>
	get() =
		if (getParentTask().canBeUsed) {
			sequenceOf(getParentTask()!!).plus<TaskElement>(getParentTask()!!.parentTasks)
		} else {
			emptySequence()
		}

/**
 * Goes through the children depth first. Each valid task comes before its own tasks, and invalid
 * tasks and non-task children are skipped along with their subtrees.
 */
val AbstractListElement.allTaskChildren
	: Sequence<TaskElement>
	get() = when {
		isInvalid -> {
			emptySequence()
		}
		else -> {
			children
				.asSequence().filterIsInstance<TaskElement>()
				.filter { it.isValid }
				.flatMap { sequenceOf(it).plus<TaskElement>(it.allTaskChildren) }
		}
	}

/**
 * Checks only ancestor tasks, not this task.
 */
infix fun TaskElement.isChildOfDueDatePhantom(date: MlDate): Boolean =
	parentTasks.any { it.isDueDatePhantom(date) }
