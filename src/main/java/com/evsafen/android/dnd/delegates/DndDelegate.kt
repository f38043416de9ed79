/*
 * Coordinates drag-and-drop for a list adapter. It records bound view holders by element id,
 * builds the behaviour's working element list, and keeps track of a place-holder element used when
 * dragging starts from the draggable FAB. onStartDrag prepares the data set and the place holder,
 * onUpdateZone and onItemMove report whether a move is accepted, and onVerticalDragItemDrop
 * restores scroll and opacity. The elements, forbidden and draggyFab properties read and write the
 * behaviour directly, so it sees every change made here.
 */
package com.evsafen.android.dnd.delegates

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.dnd.AdapterStorage
import com.evsafen.android.dnd.DndAdapter
import com.evsafen.android.dnd.DragType
import com.evsafen.android.dnd.DraggableViewHolder
import com.evsafen.android.dnd.DraggyFab
import com.evsafen.android.dnd.DropZone
import com.evsafen.android.dnd.FabPlaceHolderViewHolder
import com.evsafen.android.dnd.UpdateIndexes
import com.evsafen.android.dnd.behaviour.IDragAndDropBehaviour
import com.evsafen.android.extensions.canNotBeUsed
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.isInvalid
import com.evsafen.android.extensions.positionIsCorrect
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.BottomPaddingElement
import com.evsafen.android.models.list.EmptyStateElement
import com.evsafen.android.models.list.FabPlaceHolderElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.services.IUpdateBlock
import com.evsafen.android.tasks.holders.EmptyStateViewHolder
import com.evsafen.android.widgets.IDraggableHolder
import com.evsafen.android.widgets.NpaLinearLayoutManager
import io.realm.Realm
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

/**
 * Delegate that contains drag-related logic, that should be used by [DndAdapter] as delegated one.
 *
 * @param behaviour Instance of [IDragAndDropBehaviour], that have all related data
 * @param adapter Instance of [DndAdapter], that is the owner of this [DndDelegate]
 */
open class DndDelegate<B : IDragAndDropBehaviour>(
    val behaviour: B,
    val adapter: DndAdapter<B>
) : KoinComponent {
    /**
     * Returns null in this class; subclasses may override it.
     */
    open val blockedView: View?
        get() = null
    val realm: Realm
        get() = adapter.realm
    /**
     * Set in onBindVh; while it is null, the empty-state fades do nothing.
     */
    private var emptyStateVh: EmptyStateViewHolder? = null
    val updateBlock: IUpdateBlock by inject()
    val storage = AdapterStorage()
    /**
     * The place holder currently in the list, found by reset or created by
     * placeDraggyFabPlaceHolderElement.
     */
    var fabElement: FabPlaceHolderElement? = null
        private set

    /**
     * When false, reset keeps the existing holder and element mappings.
     */
    var canBeUpdated = true

    val elements
        get() = behaviour.elements

    val useStubElements
        get() = behaviour.useStubElements

    var forbidden
        get() = behaviour.forbidden
        set(value) {
            behaviour.forbidden = value
        }

    var fabVh: FabPlaceHolderViewHolder? = null
        private set
    /**
     * Null without a place holder, and -1 if the place holder is not in elements.
     */
    val fabPosition get() = fabElement?.let { elements.indexOf(it) }

    val draggyFab
        get() = behaviour.draggyFab

    fun clear() {
        behaviour.clear()
    }

    /**
     * Finds the first place holder among the adapter items, or null if there is none. A fresh FAB
     * holder is created only when the adapter has a RecyclerView.
     */
    fun reset() {
        if (canBeUpdated) storage.clear()
        fabElement = adapter.getItems()
            .filterIsInstance<FabPlaceHolderElement>()
            .firstOrNull()
        adapter.recyclerView?.let {
            // 16 is the view type of the FAB place holder
            fabVh = adapter.onCreateViewHolder(it, 16)
                    as FabPlaceHolderViewHolder
        }
    }

    /**
     * Skips invalid elements. Storing the id, element and holder together lets getItemHolder and
     * getUpperHolderElementId look them up later.
     */
    fun onBindVh(element: AbstractListElement, holder: RecyclerView.ViewHolder) {
        if (!element.isValid) return
        if (element is FabPlaceHolderElement) {
            fabVh = holder as FabPlaceHolderViewHolder?
            fabVh?.setTitle(adapter.getPlaceHolderTitleId().getResString())
        } else if (element is EmptyStateElement) {
            emptyStateVh = holder as EmptyStateViewHolder?
        }
        storage.put(element.id(), element, holder)
    }

    /**
     * Returns false only when the FAB holder is dragged outside FAB mode. Outside FAB mode the
     * data set is always rebuilt, so an ordinary drag starts from a list without the place holder.
     */
    open fun onStartDrag(holder: RecyclerView.ViewHolder, dragType: DragType): Boolean {
        Timber.v("onStartDrag(holder = $holder, dragType = $dragType)")

        if (elements.isEmpty() || !draggyFab) fillDataSet()

        if (!draggyFab && holder == fabVh) {
            Timber.e("DraggyFAB view holder in common Drag'n'Drop. onStartDrag() returns `false`")
            return false
        }

        placeDraggyFabIfNeeded()

        // The behaviour callback and the empty-state fade depend on canStartDrag, but opacity, the
        // scroll flag and visibility are set in every accepted drag.
        if (behaviour.canStartDrag) {
            behaviour.onStartDrag()
            hideEmptyState()
        }
        configureHolderOpacity(holder, IDraggableHolder.Opacity.SEMI_TRANSPARENT)
        updateBlock.scroll.drag = true
        holder.itemView.visibility = View.VISIBLE
        return true
    }

    /**
     * In FAB mode the adapter items, place holder included, are used; otherwise the origin items
     * without it are used.
     */
    fun fillDataSet() {
        val list = if (draggyFab) {
            adapter.getItems()
        } else {
            dataSetWithoutPlaceHolder
        }
        behaviour.init(list)
    }

    fun placeDraggyFabIfNeeded() {
        // Compares exact classes, so a subclass of the place holder would not count as present.
        if (draggyFab && elements.none { it::class.java == FabPlaceHolderElement::class.java }) {
            placeDraggyFabPlaceHolderElement()
        }
    }

    open fun onUpdateZone(holder: RecyclerView.ViewHolder, dropZone: DropZone): Boolean {
        Timber.v("onUpdateZone(holder = $holder, dropZone = $dropZone)")
        return behaviour.active && behaviour.allowed && isDndCorrect(holder)
    }

    fun isDndCorrect(holder: RecyclerView.ViewHolder): Boolean {
        // In FAB mode only the FAB holder qualifies; otherwise any holder does.
        return !draggyFab || (draggyFab && holder == fabVh)
    }

    open fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        Timber.v("onItemMove(fromPosition = $fromPosition, toPosition = $toPosition)")
        return behaviour.canMoveItems(fromPosition, toPosition)
    }

    open fun onVerticalDragItemDrop(holder: RecyclerView.ViewHolder): Boolean {
        Timber.v("onVerticalDragItemDrop(holder = $holder)")
        updateBlock.scroll.drag = false
        configureHolderOpacity(holder, IDraggableHolder.Opacity.NORMAL)
        // A rejected drop deactivates the behaviour and refreshes the whole list; an accepted one
        // only fades the empty state back in.
        return if (!behaviour.active || !behaviour.allowed || (!draggyFab && holder == fabVh)) {
            behaviour.active = false
            adapter.updateAll()
            false
        } else {
            showEmptyState()
            true
        }
    }

    fun onDraggyFabEvent(event: DraggyFab.State) {
        Timber.v("onDraggyFabEvent(event = $event)")
        // Does nothing while a drag is active. A PERFORMED event switches to FAB mode and inserts
        // the place holder into the freshly initialised list.
        if (!behaviour.active) {
            behaviour.init(adapter.getItems())
            if (event == DraggyFab.State.PERFORMED) {
                behaviour.draggyFab = true
                placeDraggyFabPlaceHolderElement()
            }
        }
    }

    open fun moveDragItem(fromPos: Int) {
        // Does nothing until a place holder exists.
        fabElement?.let { behaviour.moveDragItem(fromPos, it).handleIndexesToNotify() }
    }

    /**
     * Each index is optional; the notifications are sent in the order remove, change, insert.
     */
    fun UpdateIndexes.handleIndexesToNotify() {
        remove?.let { adapter.notifyItemRemoved(it.toInt()) }
        update?.let { adapter.notifyItemChanged(it.toInt()) }
        insert?.let { adapter.notifyItemInserted(it.toInt()) }
    }

    fun getItemHolder(id: String?): RecyclerView.ViewHolder? {
        // A null id stands for the FAB holder.
        return if (id == null) fabVh else storage.getViewHolder(id)
    }

    /**
     * Returns the id of the item directly above the holder's element, but only if that item is a
     * valid task or block. For example, an element at index 3 checks index 2. Index 0, or -1 when
     * the element is not found, returns null.
     */
    fun getUpperHolderElementId(holder: RecyclerView.ViewHolder): String? {
        val id = storage.getId(holder)
        val elem = if (holder != fabVh && id != null) storage.getElement(id) else fabElement
        var ind = adapter.getItems().indexOf(elem)
        if (!elem.canNotBeUsed && ind > 0) {
            ind--
            val stub = adapter.getItem(ind)
            if (!stub.isInvalid && (stub is TaskElement || stub is BlockElement)) {
                return stub.id()
            }
        }
        return null
    }

    /**
     * Rebuilt as a new mutable list on every access.
     */
    val dataSetWithoutPlaceHolder
        get() = adapter.getOriginItems()
            .filter { it !is FabPlaceHolderElement }
            .toMutableList()

    /**
     * Does nothing when stub elements are disabled. Otherwise it rebuilds elements without any
     * place holder and inserts a new one at the last visible position, then notifies the adapter
     * of the insertion.
     */
    fun placeDraggyFabPlaceHolderElement() {
        if (!useStubElements) return
        val lm = adapter.recyclerView?.layoutManager as? NpaLinearLayoutManager
        behaviour.elements.clear()
        behaviour.elements.addAll(dataSetWithoutPlaceHolder)
        var pos = lm!!.findLastVisibleItemPosition()
        // The place holder must not go below the bottom padding element
        if (pos > 0) {
            elements.filterIsInstance<BottomPaddingElement>().firstOrNull()?.let { bottom ->
                val index = elements.indexOf(bottom)
                // For example, with the last visible position at 12 and the bottom padding at 10,
                // pos becomes 10, so the place holder goes just above the padding.
                if (pos > index) pos = index
            }
        }
        if (elements.positionIsCorrect(pos)) {
            fabElement = FabPlaceHolderElement()
            elements.add(pos, fabElement!!)
            adapter.notifyItemInserted(pos)
        }
    }

    fun configureHolderOpacity(
        holder: RecyclerView.ViewHolder,
        opacity: IDraggableHolder.Opacity
    ) {
        // The FAB holder's alpha is never changed.
        if (holder is DraggableViewHolder && holder != fabVh) holder.setAlpha(opacity)
    }

    fun hideEmptyState() = animateEmptyStateAlpha(0f)

    fun showEmptyState() = animateEmptyStateAlpha(1f)

    /**
     * Fades the empty-state item view over 250 ms to the given alpha: 0 hides it and 1 shows it.
     */
    fun animateEmptyStateAlpha(value: Float) {
        emptyStateVh ?: return
        emptyStateVh?.itemView ?: return
        emptyStateVh?.itemView?.animate()?.run {
            duration = 250
            alpha(value)
        }
    }

    companion object
}
