/*
 * Immutable record of a draggy FAB's performed or cancelled state, touch coordinate, Y offsets and
 * processed flag.
 */
package com.evsafen.android.dnd

data class DraggyFab(
        val state: State,
        val coordinate: Coordinate,
        val firstTouchY: Float,
        val vhY: Float,
        val dy: Float,
        val isProcessed: Boolean
) {
    enum class State {
        PERFORMED, CANCELLED
    }

    data class Coordinate(val x: Float, val y: Float)
}
