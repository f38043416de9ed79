/*
 * Names a drag direction, VERTICAL or HORIZONTAL, or NONE for neither.
 */
package com.evsafen.android.dnd

enum class DragType {
    VERTICAL, HORIZONTAL, NONE
}
