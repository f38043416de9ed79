/*
 * Optional callbacks for drag start and for drop; either may be null.
 */
package com.evsafen.android.dnd

data class DndCallbacks(
        val onStartDrag: (() -> Unit)?,
        val onDrop: (() -> Unit)?
)
