/*
 * Builds a completed-tasks list row that gets a fresh id per instance and holds a settable
 * icon-click callback; diffing treats every such row as one item and compares contents by callback
 * equality.
 */
package com.evsafen.android.models.list

import com.evsafen.android.utils.Utils

class CompletedTasksElement : AbstractListElement() {
    @JvmField
    val mId = Utils.nextId()

    var onIconClick: () -> Unit = {}

    override fun getType(): Int {
        return 17
    }

    override fun id(): String {
        return mId
    }

    /**
     * Any two CompletedTasksElement instances match here even though their mId values differ.
     */
    override fun areItemsTheSame(element: AbstractListElement?): Boolean {
        return element is CompletedTasksElement
    }

    override fun areContentsTheSame(other: AbstractListElement): Boolean {
        if (other !is CompletedTasksElement) {
            return false
        }
        return onIconClick == other.onIconClick
    }

    override fun copy(): AbstractListElement {
        return CompletedTasksElement()
    }
}
