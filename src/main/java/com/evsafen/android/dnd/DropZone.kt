/*
 * Names the upper or lower drop zone, or UNDEFINED when neither applies.
 */
package com.evsafen.android.dnd

enum class DropZone {
    UPPER_ZONE, LOWER_ZONE, UNDEFINED
}
