package com.evsafen.android.tasks

import com.evsafen.android.IFragmentView
import com.evsafen.android.date.MlDate
import com.evsafen.android.models.list.BoxElement

interface IOverviewView : IFragmentView {
    /**
     * Opens the add screen under a box, with a parent task and position.
     */
    fun showAddEdit(boxId: String, parentTaskId: String?, position: Int)
    /**
     * Opens an existing task for editing, with its optional date.
     */
    fun showAddEdit(id: String, isVirtual: Boolean, date: MlDate?, hasHiddenChildren: Boolean)
    fun addMenuItem(element: BoxElement)
    fun setMenuItem(id: String?)
    fun showAppBarMenu()
}
