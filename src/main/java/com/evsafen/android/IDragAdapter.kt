/*
 * Callbacks and lookups that a RecyclerView adapter provides for drag and drop. They cover moving
 * items between positions, dropping onto a holder, drop-zone updates, starting a drag by DragType,
 * selection changes and DraggyFab state events, along with finding holders by id.
 */
package com.evsafen.android

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.evsafen.android.dnd.DragType
import com.evsafen.android.dnd.DraggyFab
import com.evsafen.android.dnd.DropZone

interface IDragAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun moveDragItem(toPosition: Int)
    fun onVerticalDragItemDrop(toHolder: RecyclerView.ViewHolder): Boolean
    fun onUpdateZone(holder: RecyclerView.ViewHolder, dropZone: DropZone): Boolean
    fun onStartDrag(dragType: DragType, holder: RecyclerView.ViewHolder): Boolean
    fun onSelectedChanged(holder: RecyclerView.ViewHolder?, actionState: Int)
    fun onDraggyFabEvent(state: DraggyFab.State)
    val placeViewHolder: RecyclerView.ViewHolder?
    fun getItemHolder(id: String?): RecyclerView.ViewHolder?
    val blockedView: View?
    fun getUpperHolderElementId(holder: RecyclerView.ViewHolder): String?
}
