/*
 * Handles drag-and-drop in a flat list. A drag start records the dragged element in the behaviour;
 * each move also passes the id of the nearest earlier box that has schedules. A drop either turns
 * a FAB drop into adapter data or writes the element's new flat position to the database. Each
 * hook defers to the base delegate first and stops if it returns false.
 */
package com.evsafen.android.dnd.delegates

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.db.DataStorage
import com.evsafen.android.dnd.DndAdapter
import com.evsafen.android.dnd.DndDatabaseActions
import com.evsafen.android.dnd.DragType
import com.evsafen.android.dnd.FabPlaceHolderViewHolder
import com.evsafen.android.dnd.behaviour.FlatDndBehaviour
import com.evsafen.android.dnd.getEntityById
import com.evsafen.android.extensions.anyOf
import com.evsafen.android.extensions.filterBefore
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.list.BoxElement
import com.evsafen.android.models.list.ContextElement
import com.evsafen.android.models.list.ScheduleElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.schedules.SchedulesAdapter
import com.evsafen.android.sections.BoxesSection
import com.evsafen.android.sections.ContextsSection
import com.evsafen.android.sections.SchedulesSection

class FlatDndDelegate(adapter: DndAdapter<FlatDndBehaviour>) :
    DndDelegate<FlatDndBehaviour>(FlatDndBehaviour(), adapter) {

    override fun onStartDrag(
        holder: RecyclerView.ViewHolder,
        dragType: DragType
    ): Boolean {
        if (super.onStartDrag(holder, dragType).not()) return false

        // A FAB placeholder holder has no adapter item of its own, so fabElement is recorded as
        // the dragged element instead.
        val draggedElement =
            if (holder is FabPlaceHolderViewHolder) fabElement
            else adapter.getItem(holder.adapterPosition)

        behaviour.initFlatDnd(draggedElement)
        return true
    }

    override fun onItemMove(from: Int, to: Int): Boolean {
        if (super.onItemMove(from, to).not()) return false

        // Null when the schedule box isn't found or no earlier box has schedules.
        val prevScheduleBox = DataStorage.getBoxById(realm, behaviour.scheduleBoxId)
            ?.let { getPreviousBox(it) }
        behaviour.moveItems(from, to, prevScheduleBox?.id())
        adapter.notifyItemMoved(from, to)
        return true
    }

    fun getPreviousBox(box: BoxEntity): BoxEntity? {
        val allBoxes = DataStorage.getAllBoxes(realm)
        val boxIndex = allBoxes.indexOf(box)
        // If the box is absent, indexOf gives -1, filterBefore returns an empty list, and the
        // result is null.
        return allBoxes.filterBefore(boxIndex).findLast { it.schedules.isNotEmpty() }
    }

    override fun onVerticalDragItemDrop(holder: RecyclerView.ViewHolder): Boolean {
        if (super.onVerticalDragItemDrop(holder).not()) return false

        val modelChanged =
            if (behaviour.draggedElement == fabElement) onFabDrop(holder)
            else onElementDrop(holder)

        // A non-null value is returned as is, skipping the reload and clear below; each helper
        // returns null only after it has changed data.
        if (modelChanged != null) return modelChanged

        // Refresh the sections whose contents may have changed after the drop
        adapter.sections
            .filter { it.anyOf(BoxesSection::class, ContextsSection::class, SchedulesSection::class) }
            .forEach { it.reload() }
        behaviour.clear()
        return true
    }

    fun onFabDrop(holder: RecyclerView.ViewHolder?): Boolean? {
        holder!!.itemView.visibility = View.GONE
        // With no items in the list, dropping the FAB acts as a plain FAB click
        val isEmpty = elements
            .none { it::class.java in listOf(TaskElement::class.java, ScheduleElement::class.java, ContextElement::class.java, BoxElement::class.java) }
        if (isEmpty && behaviour.allowed) {
            adapter.onFabClick()
            behaviour.clear()
            return true
        }

        val upperElement = behaviour.upperElement(holder!!.adapterPosition)
        val itemId = upperElement?.id()
        // The upper element's id is tried both as a box and as a schedule, and whichever matches
        // supplies the box id.
        val draggyFabData = behaviour.getDraggyFabData(
            holder.adapterPosition,
            adapter is SchedulesAdapter,
            DataStorage.getDefaultBox(realm).id(),
            DataStorage.getBoxById(realm, itemId)?.id(),
            DataStorage.getScheduleById(realm, itemId)?.box?.id(),
            fabPosition
        )

        adapter.onFabDrop(draggyFabData)
        adapter.notifyItemRemoved(holder.adapterPosition)
        // Only a non-null fabElement is appended back to elements after the drop.
        fabElement?.let { elements.add(it) }
        return null
    }

    fun onElementDrop(holder: RecyclerView.ViewHolder?): Boolean? {
        val oldPosition = adapter.getOriginItems().indexOf(behaviour.draggedElement)
        val newPosition = elements.indexOf(behaviour.draggedElement)
        // If the behaviour sees no change between the original and current index, the drop returns
        // false and nothing is reloaded.
        if (behaviour.wasModelChanged(oldPosition, newPosition).not()) return false

        val id = storage.getId(holder)
        val droppedElementEntity = id?.let { realm.getEntityById(id) }
        if (droppedElementEntity != null) {
            // Removal and reinsertion run in one transaction, so the element is never committed as
            // pulled out without its new position.
            realm.executeTransaction { realm ->
                val manager = DndDatabaseActions(realm)
                manager.pullOutFlat(droppedElementEntity)
                manager.insertFlat(droppedElementEntity,
                    behaviour.getLocalPosition(newPosition), behaviour.scheduleBoxId)
            }
        }
        return null
    }
}
