/*
 * Immutable snapshot combining a DraggyFab, drag type, drop zone, top/bottom touch flags and
 * scroll tracking values.
 */
package com.evsafen.android.dnd

data class DndState(
        val draggyFab: DraggyFab,
        val dragType: DragType,
        val dropZone: DropZone,
        val touchOn: TouchOn,
        val previousMotionEventY: Float,
        val isFirstScroll: Boolean
) {
    data class TouchOn(val top: Boolean, val bottom: Boolean)
}
