/*
 * Runs hierarchical drag and drop for a RecyclerView of tasks and boxes, linking the adapter, a
 * HierarchicalDndBehaviour and the realm-backed DataStorage. A drag starts in onStartDrag, which
 * sets up the behaviour either for the draggy fab or for a list element and stores the start
 * position, id and depth margin. onUpdateZone and onItemMove forward zone changes and swaps to the
 * behaviour and the adapter while the drag runs. onVerticalDragItemDrop resolves the new parent
 * and index and writes the move in one realm transaction. It then resets the holder and reloads
 * sections. The start state is set on the behaviour and in the margin fields and is read back on
 * drop, so a drop relies on an earlier onStartDrag.
 */
package com.evsafen.android.dnd.delegates

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evsafen.android.R
import com.evsafen.android.date.MlDate
import com.evsafen.android.db.DataStorage
import com.evsafen.android.dnd.DndAdapter
import com.evsafen.android.dnd.DndDatabaseActions
import com.evsafen.android.dnd.DragType
import com.evsafen.android.dnd.DraggableViewHolder
import com.evsafen.android.dnd.DraggyFabData
import com.evsafen.android.dnd.DropZone
import com.evsafen.android.dnd.FabPlaceHolderViewHolder
import com.evsafen.android.dnd.behaviour.HierarchicalDndBehaviour
import com.evsafen.android.extensions.blockFor
import com.evsafen.android.extensions.canNotBeUsed
import com.evsafen.android.extensions.copy
import com.evsafen.android.extensions.existAndInvalid
import com.evsafen.android.extensions.indexOfElementById
import com.evsafen.android.extensions.positionIsCorrect
import com.evsafen.android.extensions.positionIsIncorrect
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.BottomPaddingElement
import com.evsafen.android.models.list.EmptyStateElement
import com.evsafen.android.models.list.FabPlaceHolderElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.models.list.VirtualTaskElement
import com.evsafen.android.sections.StructuralTasksSection
import com.evsafen.android.sections.TasksSection
import com.evsafen.android.utils.Post
import com.evsafen.android.utils.ToastUtils
import com.evsafen.android.utils.Utils

import timber.log.Timber

/**
 * The behaviour is built inline so its insert callback can reach this adapter.
 */
class HierarchicalDndDelegate(
    adapter: DndAdapter<HierarchicalDndBehaviour>
) : DndDelegate<HierarchicalDndBehaviour>(
    // the Behaviour notifies the Adapter about inserted item ranges through this callback
    behaviour = HierarchicalDndBehaviour {
        /**
         * The range is inclusive, so the count is last - first + 1; a range 3..5 notifies three
         * inserted rows starting at row 3.
         */
        adapter.notifyItemRangeInserted(it.first, it.last - it.first + 1)
    },
    adapter = adapter
) {

    // Height passed to updateMargin on zone changes; handleVh sets it to the holder's measured
    // height, or WRAP_CONTENT for the fab placeholder or an unmeasured holder.
    private var vhHeight = 0
    // Depth margin of the dragged holder at drag start; on drop it is compared with
    // leftMarginAfter to see whether a virtual entry changed depth.
    private var leftMarginBefore = 0
    // Depth margin of the holder as read at drop time.
    private var leftMarginAfter = 0

    init {
        // needs to happen internally after the Behaviour is created
        val helper = object : HierarchicalDndBehaviour.Helper {
            // Wraps the behaviour's writes in one realm transaction so they commit together.
            override fun inTransaction(action: () -> Unit) = realm.executeTransaction {
                action()
            }

            // Index of the element with that id among the box's tasks, or null when no box has
            // that id.
            override fun positionInBoxWithId(parentId: String, id: String): Int? {
                return DataStorage.getBoxById(realm, parentId)?.tasks?.indexOfElementById(id)
            }

            override fun positionInParentWithId(parentId: String, id: String): Int? {
                return DataStorage.getTaskById(realm, parentId)?.children?.indexOfElementById(id)
            }

            override fun boxSizeById(id: String): Int {
                // Returns lastIndex, so a box with 4 tasks gives 3; an unknown box gives 0.
                return DataStorage.getBoxById(realm, id)?.tasks?.lastIndex ?: 0
            }

            override fun moveItems(fromPosition: Int, toPosition: Int) =
                adapter.notifyItemMoved(fromPosition, toPosition)

            override fun updateItem(position: Int) = adapter.notifyItemChanged(position)
        }
        behaviour.helper = helper
    }

    @Suppress("ElseCaseInsteadExhaustiveWhen")
    override fun onStartDrag(holder: RecyclerView.ViewHolder, dragType: DragType): Boolean {
        // The base class can refuse the drag, and then nothing here is set up.
        if (!super.onStartDrag(holder, dragType))
            return false
        // Stored before the branch so blockedView can expose the dragged view for the whole drag.
        behaviour.draggedVh = holder

        val id = storage.getId(holder)
        when (id) {
            // A holder with no stored id, or with the temporary id, is treated as the draggy fab
            // and not as a list element.
            null, "TEMPORARY_ID" -> startDraggyFab(dragType)
            else -> startNormalDrag(holder, dragType)
        }

        // Runs for both branches so vhHeight is ready before the first onUpdateZone.
        handleVh(holder)
        return true
    }

    /**
     * DraggyFab drag starts
     */
    private fun startDraggyFab(type: DragType) {
        fabElement?.let { behaviour.initHierarchicalDnd(it) }
        Timber.d("$type drag by DraggyFab starts")
    }

    /**
     * Drag of AbstractListElements starts
     */
    private fun startNormalDrag(viewHolder: RecyclerView.ViewHolder, type: DragType) {
        val fromPosition = getFromPosition(viewHolder)

        // The fab element takes the place of a list element when the behaviour is already in fab
        // mode or the resolved position falls outside elements.
        val element =
            if (behaviour.draggyFab || elements.positionIsIncorrect(fromPosition)) fabElement
            else fromPosition?.let { elements[it] }
        element?.let { behaviour.initHierarchicalDnd(it) }

        // set behaviour's fromPosition/toPosition and leftMarginBefore
        fromPosition?.let {
            // toPosition starts equal to fromPosition, so a drop with no move targets the original
            // slot.
            behaviour.fromPosition = it
            behaviour.toPosition = it
            leftMarginBefore = (viewHolder as? DraggableViewHolder)?.depthMargin ?: 0
        }

        // set draggedElementId & positionInParentBefore
        storage.getId(viewHolder)?.let { behaviour.draggedElementId = it }
        // Index of the dragged item among its parent's children, or 0 when no element is found for
        // the id.
        val positionInParentBefore = getElement(behaviour.draggedElementId)?.let { item ->
            val box = item.parent
            box.children.indexOf(item)
        } ?: 0
        behaviour.positionInParentBefore = positionInParentBefore
        Timber.d("$type drag starts from position $fromPosition")
    }

    private fun handleVh(viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is DraggableViewHolder) {
            val isFab = viewHolder is FabPlaceHolderViewHolder
            if (isFab) viewHolder.updateSize()
            vhHeight = if (viewHolder.height != 0 && !isFab) viewHolder.height
            else ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    // The position comes from the fab position in fab mode, then from the index of the stored
    // element for the holder's id, then from the adapter position; indexOf gives -1 when the
    // stored element is not in elements.
    private fun getFromPosition(viewHolder: RecyclerView.ViewHolder): Int? {
        val tempId = storage.getId(viewHolder)
        return when {
            behaviour.draggyFab -> fabPosition
            tempId != null -> elements.indexOf(storage.getElement(tempId))
            else -> viewHolder.adapterPosition
        }
    }

    /**
     * DropZone is changing during drag
     */
    override fun onUpdateZone(holder: RecyclerView.ViewHolder, dropZone: DropZone): Boolean {
        if (!super.onUpdateZone(holder, dropZone)) return false

        // if there are no real elements return
        if (elements.size == 2) return true

        // A null position ends the update with false.
        val fromPosition = getFromPosition(holder)
        fromPosition?.let {
            // Each zone update hands the behaviour a fresh id.
            val tempId = Utils.nextId()

            // The behaviour reports the new left margin and width, and the holder is resized with
            // the vhHeight captured at drag start.
            behaviour.onUpdateZone(dropZone, it, tempId) { leftMargin, width ->
                (holder as? DraggableViewHolder)?.updateMargin(leftMargin, width, vhHeight)
            }

            // A holder detached from the adapter reports NO_POSITION, so the fab position is
            // logged instead.
            val holderPosition =
                if (holder.adapterPosition == RecyclerView.NO_POSITION) fabPosition
                else holder.adapterPosition
            Timber.d("      Updating zone to $dropZone at position $holderPosition")
            return true
        }
        return false
    }

    /**
     * While drag when items a swap positions
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (!super.onItemMove(fromPosition, toPosition)) return false

        // Used only in the log line below; the behaviour and the adapter both get the raw
        // toPosition.
        val transformedToPosition = realToPosition(toPosition)
        behaviour.moveItems(fromPosition, toPosition, fabElement)
        adapter.notifyItemMoved(fromPosition, toPosition)
        Timber.d("      Item (${behaviour.draggedElementId}) moved from $fromPosition to $transformedToPosition")
        return true
    }

    // Maps -1 to fabPosition, or 0 when that is null, and forces 1 when the first structural
    // section has no item whose class is exactly TaskElement; subclasses are not counted.
    private fun realToPosition(position: Int): Int {
        var p = position
        if (p == -1) p = fabPosition ?: 0
        val structuralSection = adapter.sections.filterIsInstance<StructuralTasksSection>().firstOrNull()
        structuralSection?.let {
            if (it.items.none { item -> item::class.java == TaskElement::class.java })
                p = 1
        }
        return p
    }

    /**
     * Drop of the Item on a position
     */
    override fun onVerticalDragItemDrop(holder: RecyclerView.ViewHolder): Boolean {
        if (!super.onVerticalDragItemDrop(holder)) return false

        // get draggedElement
        val draggedElement = getElement(behaviour.draggedElementId)

        // set leftMarginAfter & positionInParentAfter
        leftMarginAfter = (holder as? DraggableViewHolder)?.depthMargin ?: 0
        // Read after the move, so it gives the item's index in its new parent; 0 when it is not
        // found.
        behaviour.positionInParentAfter = draggedElement?.let { item ->
            item.parent?.children?.indexOf(item)
        } ?: 0

        // Must come after the margin capture above, because the check compares leftMarginBefore
        // with leftMarginAfter.
        if (nothingChangedForVirtualEntry(draggedElement)) return true
        // Dropping onto a list that shows only the empty state and padding runs the adapter's fab
        // action instead of any database insert.
        if (noElements && behaviour.allowed) {
            return handleFabDropOnEmptyList(holder).let { true }
        }

        // getting params
        val fragmentPosition = behaviour.toPosition

        // The element just above the drop slot becomes preDropElement, or the dragged element when
        // that index is outside elements; for toPosition 4, elements[3] is used.
        if (fragmentPosition > 0 || fragmentPosition == -1) {
            val beforePosition = fragmentPosition - 1
            behaviour.preDropElement =
                if (elements.positionIsCorrect(beforePosition)) elements[beforePosition]
                else draggedElement
        }

        // The result later decides whether the sections reload, and it is null when no dragged
        // element was found.
        val dragElement = draggedElement?.let { behaviour.dropDeVirtualization(it) }
        val draggedId = behaviour.draggedElementId
        val droppedElement = storage.getElement(draggedId)

        val taskElement = droppedElement as? TaskElement
        // Gets null when the stored element is not a TaskElement.
        behaviour.pullOut(taskElement)
        // A null task means the dragged item is not a stored task, which sends insertItem down the
        // fab path.
        val task = DataStorage.getTaskById(realm, behaviour.draggedElementId)
        // Pulling the task out of its old parent and inserting it into the new one share one
        // transaction, so both commit together.
        realm.executeTransaction { transaction ->
            val actions = DndDatabaseActions(transaction)
            if (task != null) actions.pullOutHierarchically(task)

            insertItem(actions, task, fragmentPosition, holder)
        }

        resetDndState(holder)

        // update sections
        updateSectionsAfterDrop(dragElement)

        Timber.d("Drop item on position: %d", fragmentPosition)

        return true
    }
    // Looks for a task with the id first, then a schedule; when neither exists, the fab element
    // stands for the dragged item.
    private fun getElement(id: String): AbstractListElement? {
        val task = DataStorage.getTaskById(realm, id)
        val schedule = DataStorage.getScheduleById(realm, id)

        return when {
            task == null && schedule == null -> fabElement
            task != null -> storage.getElement(task.id())
            schedule != null -> storage.getElement(schedule.id())
            else -> throw IllegalStateException("Nestable Drag'n'Drop allowed only for real & virtual tasks")
        }
    }

    private fun nothingChangedForVirtualEntry(dragElement: AbstractListElement?): Boolean =
        // a virtual entry whose state and depth did not change needs no further drop handling
        dragElement is VirtualTaskElement && behaviour.stateDoesNotChange && leftMarginBefore == leftMarginAfter

    // True only for a list of exactly two elements, or three including a fab placeholder, that
    // holds both an empty-state and a bottom-padding element.
    private val noElements: Boolean
        get() {
            val onlyTwoElements = elements.size == 2
            val threeWithFabPlaceHolder =
                elements.size == 3 && elements.any { it::class.java == FabPlaceHolderElement::class.java }
            val isEmptyList = onlyTwoElements || threeWithFabPlaceHolder
            if (isEmptyList) {
                val hasEmptyState = elements.any { it::class.java == EmptyStateElement::class.java }
                val hasBottomPadding = elements.any { it::class.java == BottomPaddingElement::class.java }
                return (hasEmptyState && hasBottomPadding)
            }
            return false
        }

    private fun handleFabDropOnEmptyList(viewHolder: RecyclerView.ViewHolder) {
        // Hides the dragged holder so it does not stay on screen while the adapter's fab click
        // takes over.
        viewHolder.itemView.visibility = View.GONE
        adapter.onFabClick()
        behaviour.clear()
    }

    private data class InsertParams(
        val parent: AbstractListElement?,
        val invalidDrop: Boolean,
        val newPosition: Int
    )

    private fun insertItem(
        actions: DndDatabaseActions,
        task: TaskEntity?,
        fragmentPosition: Int,
        viewHolder: RecyclerView.ViewHolder
    ) {
        val (newParent, invalidDrop, newPosition) = getParentElement(fragmentPosition)
        /**
         * A virtual parent is turned into real tasks first so that a database parent id exists.
         */
        val resolvedParent = if (newParent is VirtualTaskElement) {
            devirtualizeParent(viewHolder, newParent)
        } else newParent

        val defaultBoxId = DataStorage.getDefaultBox(realm).id()
        /**
         * With no resolved parent the default box is used; the id is looked up both as a box and
         * as a task, and the one that does not match is null.
         */
        val parentId = resolvedParent?.id() ?: defaultBoxId
        val parentBox = DataStorage.getBoxById(realm, parentId)
        val parentTask = DataStorage.getTaskById(realm, parentId)

        when {
            // With no task and an allowed drop, the fab was dropped and the adapter creates the
            // item; a disallowed drop with no task does nothing.
            task == null && behaviour.allowed -> {
                onFabDrop(parentBox?.id(), parentTask?.id(), newPosition, invalidDrop)
            }
            task != null -> {
                actions.onNormalDrop(task, parentBox, parentTask, newPosition, invalidDrop)
                val droppedElement = storage.getElement(task.id())
                if (resolvedParent != null && droppedElement != null) {
                    behaviour.insert(resolvedParent, droppedElement)
                }
            }
        }
    }

    // For toPosition -1 the block at that position is the parent; otherwise the behaviour picks a
    // parent id from all box ids and the default box id, and that id is matched against the
    // behaviour's elements. An unusable new parent leaves the block as parent, and one that exists
    // but is invalid marks the drop invalid at index 0.
    private fun getParentElement(fragmentPosition: Int): InsertParams {
        val transformedTo = fragmentPosition
        var parent: AbstractListElement? = elements.blockFor(transformedTo)
        var newParent: AbstractListElement? = null
        var invalidDrop = false
        if (transformedTo != -1) {
            val boxIds = DataStorage.getAllBoxes(realm).map { it.id() }
            val defaultBoxId = DataStorage.getDefaultBox(realm)?.id()
            val parentId = behaviour.getNewParentId(
                transformedTo,
                boxIds,
                defaultBoxId
            )
            newParent = parentId?.let { id -> behaviour.elements.firstOrNull { it.id() == id } }
        } else newParent = parent
        var newPosition = getNewPosition(transformedTo, newParent)

        if (newParent.canNotBeUsed) {
            if (newParent.existAndInvalid) {
                invalidDrop = true
                newPosition = 0
            }
        } else parent = newParent

        return InsertParams(parent, invalidDrop, newPosition)
    }

    private fun getNewPosition(transformedTo: Int, parent: AbstractListElement?): Int {
        // Positions 0 and -1, or delayed insertion, always give index 0.
        if (transformedTo > 0 && !behaviour.delayInsertion) {
            val defaultBoxId = DataStorage.getDefaultBox(realm).id()
            val realParentId = parent?.id() ?: defaultBoxId
            val realParentTask = DataStorage.getTaskById(realm, realParentId)
            val realParentBox = DataStorage.getBoxById(realm, realParentId)
            // When the parent id is not a task it must be a box; the !! throws when it is neither.
            val parentTasks =
                if (realParentTask == null) realParentBox!!.tasks else realParentTask.children
            val parentTasksInfo = parentTasks.map { it.id() }
            // Task count of the parent block, or of the last block in the list when the parent is
            // not a block, passed to the behaviour with the sibling ids.
            val parentBox =
                if (parent is BlockElement) parent else elements.filterIsInstance<BlockElement>()
                    .lastOrNull()
            val theParent = parentBox?.let { DataStorage.getBoxById(realm, it.id()) }
            val parentBoxTasksCount = theParent?.tasks?.size

            return behaviour.getNewPosition(
                transformedTo,
                parent,
                parentTasksInfo,
                parentBoxTasksCount
            )
        }
        return 0
    }

    // Devirtualizes each virtual element at or above newParent's index that belongs to the same
    // box, adding it to the box and swapping it into elements at the same index, then returns the
    // element now at newParent's old index. It loops over a copy because elements changes inside
    // the loop. Returns null unless the section is a TasksSection.
    private fun devirtualizeParent(
        viewHolder: RecyclerView.ViewHolder, newParent: VirtualTaskElement
    ): AbstractListElement? {
        val section = newParent.section
        if (section is TasksSection) {
            val box = newParent.box
            val parentBox = DataStorage.getBoxById(realm, box?.id())
            val dragPosition = elements.indexOf(newParent)
            elements.copy().mapIndexed { index, element -> index to element }
                .filter { it.second is VirtualTaskElement }.filter { it.first <= dragPosition }
                .map { it.second }.map { it as VirtualTaskElement }
                .filter { it.parent.id() == parentBox.id() }.forEach {
                    val devirtualizedElement = section.devirtualize(it)
                    val task = DataStorage.getTaskById(realm, devirtualizedElement.id())
                    parentBox.addTask(realm, task)
                    val index = elements.indexOf(it)
                    elements.remove(it)
                    elements.add(index, devirtualizedElement)
                    storage.put(devirtualizedElement.id()!!, devirtualizedElement, viewHolder)
                }
            return elements[dragPosition]
        }
        return null
    }

    private fun onFabDrop(boxId: String?, parentTaskId: String?, newPosition: Int, invalidDrop: Boolean) {
        adapter.onFabDrop(
            DraggyFabData(
                boxId = boxId,
                parentTaskId = parentTaskId,
                position = newPosition,
                starred = adapter.starred
            )
        )
        // The fab item is still created at index 0; the toast only tells the user the drop spot
        // was rejected.
        if (invalidDrop)
            ToastUtils.showToast(R.string.info_text_invalid_drop_draggy_fab)
    }

    // In fab mode the fab element is added back to elements after the drop.
    private fun resetDndState(viewHolder: RecyclerView.ViewHolder) {
        (viewHolder as? DraggableViewHolder)?.updateSize()
        if (behaviour.draggyFab) fabElement?.let {
            elements.add(it)
        }
    }

    // Sections reload only when there was a dragged element; today's week bar dots are cleared
    // when the first section is structural and in LATER today mode.
    private fun updateSectionsAfterDrop(dragElement: AbstractListElement?) {
        dragElement?.let { adapter.sections.forEach { section -> section.reload() } }

        (adapter.sections.firstOrNull() as? StructuralTasksSection)?.let {
            if (it.todayMode == TasksSection.TodayMode.LATER)
                Post.clearWeekBarDots(MlDate.today())
        }
    }

    // The dragged holder's item view, or null before any drag has started.
    override val blockedView: View? get() = behaviour.draggedVh?.itemView
}
