package com.evsafen.android.tasks

import com.evsafen.android.IFragmentView
import com.evsafen.android.models.list.ContextElement

interface IByContextView : IFragmentView {
    /**
     * Opens the add screen under a box, with an optional parent task and a start mode.
     */
    fun showAddEdit(id: String, parentTaskId: String?, contextId: String, startMode: Int)
    /**
     * Opens an existing task for editing within the given context.
     */
    fun showAddEdit(taskId: String, checked: Boolean, contextId: String, starred: Boolean)
    fun addMenuItem(element: ContextElement)
    fun setMenuItem(id: String?)
    fun showAppBarMenu()
}
