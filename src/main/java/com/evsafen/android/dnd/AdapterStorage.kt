/*
 * A hashtable keyed by element id that pairs each list element with the view holder showing it, so
 * drag code can look up a holder from an id or an id from a holder. Writes go through the
 * three-argument put, which first evicts every entry already bound to the same holder, so a
 * recycled holder is never mapped to two ids.
 */
package com.evsafen.android.dnd

import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.models.list.AbstractListElement
import java.util.Hashtable

class AdapterStorage : Hashtable<String, Pair<AbstractListElement, RecyclerView.ViewHolder>>() {

    @Suppress("NOTHING_TO_INLINE")
    private inline fun Pair<AbstractListElement, RecyclerView.ViewHolder>.holder() = second

    @Suppress("NOTHING_TO_INLINE")
    private inline fun Pair<AbstractListElement, RecyclerView.ViewHolder>.element() = first

    fun put(id: String, element: AbstractListElement, viewHolder: RecyclerView.ViewHolder) {
        removeIntersections(id, element, viewHolder)
        put(id, element to viewHolder)
    }

    fun removeIntersections(id: String, element: AbstractListElement, holder: RecyclerView.ViewHolder) {
        // The filter result is copied before any removal starts, so the hashtable is not changed
        // while its entries are being iterated.
        entries.filter {
            (it.key == id && it.value.element()::class.java == element::class.java) ||
                    it.value.holder() == holder
        }.associate { it.key to it.value }.forEach {
            remove(it.key)
        }
    }

    fun getId(viewHolder: RecyclerView.ViewHolder?): String? {
        // Holders are compared by equality, so a null argument matches no stored entry and returns
        // null.
        return getId { it.holder() == viewHolder }
    }

    fun getId(function: (Pair<AbstractListElement, RecyclerView.ViewHolder>) -> Boolean): String? {
        // With several matches, the key returned is the first in hashtable iteration order, which
        // is not tied to key or insertion order.
        return entries.filter { function(it.value) }.associate { it.key to it.value }.toList().firstOrNull()?.first
    }

    fun getElement(elementId: String): AbstractListElement? {
        return get(elementId)?.element()
    }

    fun getViewHolder(elementId: String): RecyclerView.ViewHolder? {
        return get(elementId)?.holder()
    }
}
