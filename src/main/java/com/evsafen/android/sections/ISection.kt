package com.evsafen.android.sections

import com.daimajia.swipe.SwipeLayout
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.IListElement

interface ISection {
    val items: List<AbstractListElement>

    /**
     * EmptyStateSection reads this to decide whether to show its message.
     */
    fun isEmpty(): Boolean

    fun onLeftSwipe(element: IListElement, layout: SwipeLayout)
    fun onRightSwipe(element: IListElement, layout: SwipeLayout)

    fun onSelectedChanged(element: AbstractListElement, position: Int)

    /**
     * Reload the list data.
     */
    fun reload(notifyChange: Boolean = false)

    /**
     * Reload given item.
     */
    fun reload(element: AbstractListElement, notifyChange: Boolean)

    /**
     * Clear the section.
     */
    fun clear()

    /**
     * Set the listener of this section.
     *
     * @param listener The listener.
     */
    fun setListener(listener: ISectionListener)
}
