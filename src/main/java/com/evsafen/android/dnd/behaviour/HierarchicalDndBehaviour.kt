/*
 * Tracks one drag-and-drop gesture over a flat list of hierarchical elements and decides where the
 * dragged item lands: its nesting level, its parent id and its index among its siblings. While
 * dragging, onUpdateZone reads the neighbours around the hover position and, after a delay, may
 * expand a collapsed task above it or arm nesting into that task. moveItems and moveDragItem
 * reorder the elements list and record toPosition, which dropDeVirtualization, getNewParentId and
 * getNewPosition read on drop. Virtual tasks are swapped for real ones inside
 * helper.inTransaction. The mutable fields hold state for one gesture, and clearState resets most
 * of them.
 */
package com.evsafen.android.dnd.behaviour

import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.dnd.DraggableListElement
import com.evsafen.android.dnd.DropZone
import com.evsafen.android.dnd.UpdateIndexes
import com.evsafen.android.dnd.insertChildren
import com.evsafen.android.dnd.moveIsDown
import com.evsafen.android.extensions.anyOf
import com.evsafen.android.extensions.copy
import com.evsafen.android.extensions.filterInBox
import com.evsafen.android.extensions.isInvalid
import com.evsafen.android.extensions.positionIsIncorrect
import com.evsafen.android.extensions.postDelayed
import com.evsafen.android.extensions.swapItemsAtPositions
import com.evsafen.android.extensions.unlinkWithParentIfExist
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.BottomPaddingElement
import com.evsafen.android.models.list.EmptyStateElement
import com.evsafen.android.models.list.FabPlaceHolderElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.models.list.VirtualTaskElement
import com.evsafen.android.sections.StructuralTasksSection
import com.evsafen.android.sections.TasksSection
import com.evsafen.android.utils.IDebugSettings
import com.evsafen.android.utils.Utils
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber
import kotlin.math.abs

class HierarchicalDndBehaviour(
    private val onInsertIndexes: (range: IntRange) -> Unit
) : DndBehaviour(), KoinComponent {

    companion object
    /**
     * Supplies the default delay that onUpdateZone waits before it tries to expand or nest.
     */
    private val debugSettings by inject<IDebugSettings>()

    /**
     * Zone of the hovered row reported by the last onUpdateZone call; tryInsert, tryDeCollapse,
     * getNewParentId and getNewPosition all branch on it.
     */
    var currentDropZone = DropZone.UNDEFINED
    /**
     * Id of the latest hover zone. Delayed actions compare their captured id with it, so work
     * scheduled for a zone the user has already left does nothing.
     */
    var updateZoneId: String? = null
    var draggedElementId: String = ""
    var draggedVh: RecyclerView.ViewHolder? = null
    /**
     * Element the drop is placed relative to; deVirtualize repoints it when that element is the
     * virtual task being replaced.
     */
    var preDropElement: AbstractListElement? = null
    /**
     * Set by tryInsert when nesting into the upper element is armed, and cleared on entering a
     * lower zone or by clearState. While it is set, getNewParentId returns the upper element's id.
     */
    var delayInsertion: Boolean = false
    var toPosition = 0

    var positionInParentBefore = 0
    var positionInParentAfter = 0
    var fromPosition = 0
    /**
     * True when the drop changes neither the list index nor the position inside the parent.
     * clearState does not reset fromPosition or the two positionInParent values.
     */
    val stateDoesNotChange get() = toPosition == fromPosition && positionInParentBefore == positionInParentAfter

    /**
     * Operations the host provides. moveItems mirrors a non-adjacent move, inTransaction wraps
     * batches of devirtualization, and the lookups feed findPreDropItemParentPosition.
     */
    interface Helper {
        fun moveItems(first: Int, second: Int)
        fun inTransaction(closure: () -> Unit)
        fun positionInBoxWithId(boxId: String, entityId: String): Int?
        fun positionInParentWithId(parentId: String, entityId: String): Int?
        fun updateItem(idx: Int)
        fun boxSizeById(boxId: String): Int
    }

    internal fun initHierarchicalDnd(element: AbstractListElement) {
        currentDropZone = DropZone.UNDEFINED
        element.id().let {
            draggedElementId = it
        }
    }


    override fun clear() {
        super.clear()
        clearState()
    }

    /**
     * Must be assigned before any method that calls helper runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var helper: Helper

    fun clearState() {
        currentDropZone = DropZone.UNDEFINED
        updateZoneId = null
        draggedVh = null
        draggedElementId = ""
        preDropElement = null
        delayInsertion = false
        toPosition = 0
    }

    // On Drag functions
    fun onUpdateZone(
        dropZone: DropZone,
        position: Int,
        updateZoneId: String,
        delay: Int = debugSettings.dndDelay,
        onUpdateNested: ((Int, Int) -> Unit)? = null
    ) {
        // The parameter shadows the field, so the field is set explicitly. The delayed block below
        // captures the parameter for the staleness check.
        this.updateZoneId = updateZoneId
        currentDropZone = dropZone
        // as soon as item moves to lower zone, dismiss flag
        if (dropZone == DropZone.LOWER_ZONE)
            delayInsertion = false
        val upperElement = upperElement(position)
        val lowerElement = lowerElement(position)
        val upL = nestedLevel(upperElement)
        val dwnL = nestedLevel(lowerElement)
        var currentViewNestedLevel = 0


        // Example: upL=1 and dwnL=2 gives 2. upL=2 and dwnL=1 gives 2 in the upper zone and 1
        // otherwise. With no neighbours, or in any case not covered, the level stays 0.
        currentViewNestedLevel =
            if (upperElement == null && lowerElement == null)
                currentViewNestedLevel
            else if (upL == dwnL || upperElement == null)
                upL
            else if ((lowerElement != null || dropZone == DropZone.UPPER_ZONE) && upL != dwnL)
                when {
                    upperElement == null -> currentViewNestedLevel
                    upL < dwnL || dropZone != DropZone.UPPER_ZONE -> dwnL
                    else -> upL
                }
            else
                currentViewNestedLevel


        // Reports the level right away; tryInsert may report a deeper level after the delay.
        onUpdateNested?.invoke(currentViewNestedLevel, maxNestedLevel(upperElement))
        // tryDeCollapse runs first, so children it inserts are already in the list when tryInsert
        // checks whether it may nest.
        postDelayed(delay, message = "Delay DeCollapse & Insertion") {
            tryDeCollapse(position, updateZoneId)
            tryInsert(
                upperElement,
                position,
                upL,
                dwnL,
                updateZoneId,
                onUpdateNested
            )
        }
    }

    private fun tryInsert(
        upperElement: AbstractListElement?,
        position: Int,
        upL: Int,
        dwnL: Int,
        zoneId: String?,
        onUpdateNested: ((Int, Int) -> Unit)?
    ) {
        // Item insertion
        val canInsert = position > 0 && (upperElement !is TaskElement || upperElement.isInvalid || !upperElement.isRolled)
                && upperElement !is BlockElement
                && upperElement !is BottomPaddingElement
                && upperElement !is EmptyStateElement
                && currentDropZone == DropZone.UPPER_ZONE
        // Nesting is allowed only below row 0, in the upper zone, under a task that is invalid or
        // not rolled. It is never allowed under a block, bottom padding or empty state, and only
        // while the zone id is still current.
        if (elements.isNotEmpty() && canInsert && zoneId == updateZoneId) {
            onUpdateNested?.invoke(upL + 1, maxNestedLevel(upperElement))

            // The item is to be nested into the upper element; vibrate when the nesting level changes
            if (upL + 1 != dwnL) Utils.vibrate(50)

            // Arms nesting. getNewParentId will then make the upper element the parent.
            delayInsertion = true
        }
    }

    private fun tryDeCollapse(position: Int, zoneId: String?) {
        val upperElement = upperElement(position)

        upperElement?.apply {
            val section = this.section
            // Only a valid, rolled task in a StructuralTasksSection gets expanded, and only if the
            // hover is still in the same upper zone.
            val isTask = this is TaskElement && this.isValid() && this.isRolled
            if (isTask && section is StructuralTasksSection && currentDropZone == DropZone.UPPER_ZONE && zoneId == updateZoneId) {
                section.changeExpandState(this)
                val range = if (this is TaskElement) {
                    insertChildren(elements)
                } else null
                // Tells the owner which indexes insertChildren added.
                range?.let(onInsertIndexes)
            }
        }
    }


    override fun moveDragItem(to: Int, fabElement: FabPlaceHolderElement): UpdateIndexes {
        val r = super.moveDragItem(to, fabElement)
        // clearState sets toPosition to 0, so the target is recorded only afterwards.
        clearState()
        toPosition = to
        return r
    }


    fun moveItems(from: Int, to: Int, fabElement: FabPlaceHolderElement?): Boolean {
        // A target of 0 is not recorded, and the previous toPosition is kept.
        if (to > 0) {
            toPosition = to
        }
        val isDown = moveIsDown(from, to)

        var itemFrom: AbstractListElement? = fabElement
        // When from is outside the list, the fab placeholder stands in as the moved item.
        itemFrom = if (elements.positionIsIncorrect(from)) itemFrom else elements[from]


        // A jump of more than one row cannot be done as a swap, so the item is removed and
        // reinserted instead.
        if (abs(from - to) > 1 && itemFrom != null) {
            moveNotNeighboursTasks(from, to, itemFrom, isDown)
            return true
        }


        val itemTo = if (isDown && to == elements.lastIndex) null else {
            elements[if (isDown) to + 1 else to]
        }

        if (itemTo != null && !itemTo.isInvalid) {
            itemTo.id()
        }

        // Adjacent rows are exchanged in place.
        elements.swapItemsAtPositions(from, to)

        return true
    }

    private fun moveNotNeighboursTasks(
        from: Int,
        to: Int,
        itemFrom: AbstractListElement,
        isDown: Boolean
    ) {

        Timber.w("Skipped ${abs(from - to) - 1} elements while dragging!")
        Timber.w("onMove: $from -> $to")

        // If itemFrom is a fab placeholder that is not in the list, remove finds nothing and the
        // add inserts it at to.
        elements.remove(itemFrom)
        elements.add(to, itemFrom)
        helper.moveItems(from, to)
        var i = from
        // For a downward move it refreshes rows from `from` to to-2. For example, from=2 and to=6
        // refreshes rows 2, 3 and 4.
        while (i < to - 1) {
            helper.updateItem(i)
            i += if (isDown) 1 else -1
        }
    }

    /**
     * Replaces the virtual task with the real task from section.devirtualize, at the same place in
     * the parent's children and in elements. It expects the task to have a parent and to be in
     * elements.
     */
    private fun deVirtualize(virtualTask: VirtualTaskElement) {
        val section = virtualTask.section
        if (section is TasksSection) {
            val newTask = section.devirtualize(virtualTask)
            if (preDropElement == virtualTask) {
                preDropElement = newTask
            }
            val prevParent = virtualTask.parent
            prevParent!!.removeChild(virtualTask)
            prevParent.addChild(newTask)
            val idx = elements.indexOf(virtualTask)
            elements.removeAt(idx)
            elements.add(idx, newTask)
        }
    }

    fun deVirtualizeUpperTasksInList(
        virtualTaskDuringDrag: VirtualTaskElement,
        index: Int,
        boxId: String?
    ) {
        helper.inTransaction {
            // Iterates a copy, because deVirtualize replaces entries in elements. The replacements
            // keep their indexes, so indexOf below stays consistent.
            val virtualTasks = elements.copy()
                .filterIsInstance<VirtualTaskElement>()
            // An explicit boxId wins over the box of the dragged virtual task.
            val boxIdOverride =
                if (boxId != null)
                    boxId
                else virtualTaskDuringDrag.box?.id()

            virtualTasks
                .filterInBox(boxIdOverride)
                .filter { elements.indexOf(it) < index }
                .onEach(::deVirtualize)
        }
    }


    /**
     * Makes every virtual task in the given box real in one transaction.
     */
    fun deVirtualizeAllTasksInBox(boxId: String?) {
        helper.inTransaction {
            val virtualTasks = elements.copy()
                .filterIsInstance<VirtualTaskElement>()

            virtualTasks
                .filterInBox(boxId)
                .onEach(::deVirtualize)
        }
    }

    fun dropDeVirtualization(element: AbstractListElement): AbstractListElement {
        val section = element.section
        // The box id comes from the parent of the row at the drop target.
        val itemAtTo = upperElement(toPosition)

        val boxId = itemAtTo?.parent?.id()
        if (section !is TasksSection)
            return element

        // Prefers the dropped element when it is virtual, otherwise the virtual row at the target.
        // In that second case the returned element is the real version of that row, not the
        // argument.
        val vTask = when {
            element is VirtualTaskElement -> element
            itemAtTo is VirtualTaskElement -> itemAtTo
            else -> return element
        }
        // Tasks above the target are made real before the dropped one.
        deVirtualizeUpperTasksInList(vTask, toPosition, boxId)

        return deVirtualizeDroppedTask(vTask)
    }

    private fun deVirtualizeDroppedTask(virtualTaskDuringDrag: VirtualTaskElement): AbstractListElement {
        val section = virtualTaskDuringDrag.section
        val idx = elements.indexOf(virtualTaskDuringDrag)
        if (section is TasksSection && idx != -1) {
            helper.inTransaction {

                val realTask = section.devirtualize(virtualTaskDuringDrag)
                elements.removeAt(idx)
                elements.add(idx, realTask)
            }

            return elements[idx].also {
                // The real task has its own id, so the tracked dragged id follows it.
                draggedElementId = it.id()
            }
        }

        return virtualTaskDuringDrag
    }

    fun getNewParentId(
        toPosition: Int,
        blockIds: List<String>,
        blockId: String?
    ): String? {
        val upperElement = upperElement(toPosition)
        val lowerElement = lowerElement(toPosition)
        val upL = nestedLevel(upperElement)
        val dwnL = nestedLevel(lowerElement)


        val upperParentId = upperElement?.parent?.id()
        val lowerParentId = lowerElement?.parent?.id()
        // With no neighbour at all there is no parent.
        return if (upperElement != null || lowerElement != null)
            when {
                // Dropping right under a block header puts the item in that block.
                upperElement is BlockElement -> upperElement.id()
                delayInsertion -> upperElement?.id()
                upL == dwnL || upperElement == null -> upperParentId
                (lowerElement != null || currentDropZone != DropZone.UPPER_ZONE) && upL != dwnL ->
                    when {
                        lowerElement == null -> null
                        upL < dwnL -> lowerParentId
                        lowerElement is BlockElement && currentDropZone != DropZone.UPPER_ZONE ->
                            lowerElement.let {
                                // A lower zone above a block header means the item belongs to the
                                // previous block. Example: blockIds [A,B,C] with B below gives A.
                                // When the lower block is the first one, blockId's index is used
                                // instead.
                                val dwnIdx = blockIds.indexOf(it.id())
                                val cI = if (dwnIdx != 0) dwnIdx - 1
                                else blockIds.indexOf(blockId)
                                blockIds[cI]
                            }
                        lowerElement is BottomPaddingElement && currentDropZone != DropZone.UPPER_ZONE ->
                            blockIds.last()
                        currentDropZone == DropZone.UPPER_ZONE -> upperParentId
                        else -> lowerParentId
                    }
                else -> upperParentId
            }
        else
            null
    }

    fun getNewPosition(
        toPosition: Int,
        activeBox: AbstractListElement?,
        siblingsEntitiesIds: List<String>,
        activeBoxPos: Int?
    ): Int {
        val preDropParent = preDropElement
        val preDropParentId = if (preDropParent != null && preDropParent.isValid())
            preDropParent.id()
        else null

        val isActiveBoxSection = activeBox is BlockElement
        val activeBoxSection = (activeBox as? BlockElement)
            ?: elements
                .filterIsInstance<BlockElement>()
                .lastOrNull()
        val lowerElement = lowerElement(toPosition)
        val dwnId = lowerElement?.id()
        val isDraggableItem = preDropParent is DraggableListElement
        // Example: siblings [x,y,z] with preDropElement y (draggable) gives 2, the slot right
        // after y.
        return when {
            isDraggableItem && siblingsEntitiesIds.contains(preDropParentId) ->
                siblingsEntitiesIds.indexOf(preDropParentId) + 1
            activeBoxSection != null && activeBoxPos != null && preDropParent != null
                    && preDropParent.anyOf(
                FabPlaceHolderElement::class,
                BottomPaddingElement::class
            ) -> activeBoxPos
            else -> when {
                // A valid lower neighbour among the siblings gives up its index, so the item is
                // placed before it.
                lowerElement != null && lowerElement.isValid() && siblingsEntitiesIds.contains(
                    dwnId
                ) ->
                    siblingsEntitiesIds.indexOf(dwnId)
                // Above the next block header, the item is appended after all siblings.
                lowerElement != null && lowerElement.isValid() && lowerElement is BlockElement && isActiveBoxSection ->
                    siblingsEntitiesIds.size
                // Otherwise the position comes from walking up preDropElement's ancestors, plus
                // one.
                preDropParent != null && (!preDropParent.isValid() || preDropParent != activeBox) ->
                    findPreDropItemParentPosition(preDropParent, activeBox) + 1
                else -> 0
            }
        }
    }

    /**
     * Walks up the parents until a block or the active box reports a position for the current
     * element. It returns 0 when there is no parent or the element is invalid.
     */
    private fun findPreDropItemParentPosition(
        preDropParent: AbstractListElement,
        activeBoxSection: AbstractListElement?
    ): Int {
        val parent = preDropParent.parent
        if (parent != null) {
            val preDropParentId = preDropParent.id()
            // Both lookups run before the validity check, and each step up the recursion repeats
            // them.
            val positionInBox = helper.positionInBoxWithId(parent.id(), preDropParentId)
            val positionInParent = helper.positionInParentWithId(parent.id(), preDropParentId)
            return if (preDropParent.isValid()) {
                when {
                    parent is BlockElement && positionInBox != null && preDropParent is VirtualTaskElement && preDropParent.box != null && parent.section is TasksSection -> {
                        val boxId = preDropParent.box?.id() ?: return 0
                        deVirtualizeAllTasksInBox(boxId)
                        // The virtual tasks in the box are made real first. The box size minus one
                        // is its last index.
                        helper.boxSizeById(boxId) - 1
                    }
                    parent is BlockElement && positionInBox != null -> positionInBox
                    parent == activeBoxSection && positionInParent != null -> positionInParent
                    else -> {
                        findPreDropItemParentPosition(
                            parent,
                            activeBoxSection
                        )
                    }
                }
            } else 0
        }
        return 0
    }

    /**
     * Returns null when given null; otherwise it detaches the task from its parent.
     */
    fun pullOut(tRootElement: TaskElement?): Unit? =
        tRootElement?.let {
            it.unlinkWithParentIfExist()
        }

    /**
     * Links both ways, so the parent lists the child and the child points back at the parent.
     */
    fun insert(parent: AbstractListElement, child: AbstractListElement) {
        parent.addChild(child)
        child.setParentElement(parent)
    }


}
