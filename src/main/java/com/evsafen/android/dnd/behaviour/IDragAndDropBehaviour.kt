package com.evsafen.android.dnd.behaviour

import com.evsafen.android.dnd.UpdateIndexes
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.FabPlaceHolderElement

/**
 * Contract for the list's drag-and-drop state; elements is read-only to callers.
 */
interface IDragAndDropBehaviour {

    var active: Boolean
    var forbidden: Boolean
    var draggyFab: Boolean

    val elements: List<AbstractListElement>
    val useStubElements: Boolean
    val allowed: Boolean
    val canStartDrag: Boolean

    fun init(data: List<AbstractListElement>)
    fun clear()
    fun canMoveItems(fromPosition: Int, toPosition: Int): Boolean
    /**
     * Returns the FAB's removed and inserted indexes for adapter notifications.
     */
    fun moveDragItem(position: Int, fabElement: FabPlaceHolderElement): UpdateIndexes
    fun onStartDrag()
}
