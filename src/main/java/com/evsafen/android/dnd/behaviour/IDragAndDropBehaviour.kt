/*
 * Declares the drag-and-drop state shared by `DndBehaviour` and `FlatDndBehaviour`: mode flags,
 * the working element list, and the calls that load, reset and edit it.
 */
package com.evsafen.android.dnd.behaviour

import com.evsafen.android.dnd.UpdateIndexes
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.FabPlaceHolderElement

/**
 * Contract for the list's drag-and-drop state; the delegates edit elements in place.
 */
interface IDragAndDropBehaviour {

    /**
     * In `DndBehaviour`, `forbidden` blocks every move and `draggyFab` admits FAB placeholders
     * into moves.
     */
    var active: Boolean
    var forbidden: Boolean
    var draggyFab: Boolean

    val elements: MutableList<AbstractListElement>
    val useStubElements: Boolean
    val allowed: Boolean
    val canStartDrag: Boolean

    fun init(data: List<AbstractListElement>)
    fun clear()
    fun canMoveItems(fromPosition: Int, toPosition: Int): Boolean
    fun moveDragItem(position: Int, fabElement: FabPlaceHolderElement): UpdateIndexes
    fun onStartDrag()
}
