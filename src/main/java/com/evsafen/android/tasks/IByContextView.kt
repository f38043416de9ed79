package com.evsafen.android.tasks

import com.evsafen.android.IFragmentView
import com.evsafen.android.models.list.ContextElement

interface IByContextView : IFragmentView {
    /**
     * Opens the add screen under a box, with an optional parent task and a position.
     */
    fun showAddEdit(boxId: String, parentTaskId: String?, contextId: String, position: Int)
    /**
     * Opens an existing task for editing within the given context.
     */
    fun showAddEdit(id: String, isVirtual: Boolean, contextId: String, hasHiddenChildren: Boolean)
    fun addMenuItem(element: ContextElement)
    fun setMenuItem(id: String?)
    fun showAppBarMenu()
}
