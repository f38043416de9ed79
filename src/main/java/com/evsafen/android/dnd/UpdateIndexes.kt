/*
 * Mutable holder for optional insert, update and remove positions, all null by default.
 */
package com.evsafen.android.dnd

data class UpdateIndexes(
        var insert: Int? = null,
        var update: Int? = null,
        var remove: Int? = null
)
