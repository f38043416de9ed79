/*
 * Alpha levels, from fully opaque to invisible, for draggable holders.
 */
package com.evsafen.android.widgets

interface IDraggableHolder {
    enum class Opacity(val alpha: Float) {
        NORMAL(1f),
        SEMI_TRANSPARENT(0.54f),
        TRANSPARENT(0f)
    }
}
