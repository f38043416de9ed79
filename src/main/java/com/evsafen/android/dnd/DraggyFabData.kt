/*
 * Optional box, parent task, position and starred values, each defaulting to null.
 */
package com.evsafen.android.dnd

data class DraggyFabData(
        val boxId: String? = null,
        val parentTaskId: String? = null,
        val position: Int? = null,
        val starred: Boolean? = null
)
