/*
 * Lets the user pick a task priority from a radio group and reports each choice to an
 * OnChangeListener as a TaskEntity priority constant. setData must run before the view is created,
 * because onViewCreated reads mPriority to check the initial button. Deleting through the overflow
 * menu calls onDelete on the listener after the base delete.
 */
package com.evsafen.android.addedit.fields.optional

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.widget.PopupMenu

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.OptionalFieldContainer
import com.evsafen.android.models.entities.TaskEntity

class PriorityField : OptionalFieldContainer() {
    override val mainIcon: Int = R.drawable.image_priority
    override val overflowMenu = R.menu.menu_element_simple

    interface OnChangeListener {
        fun onSet(priority: Int)
        fun onDelete()
    }

    var mPriority = 0
    var mOnChangeListener: OnChangeListener? = null

    override fun onContentClick() {}
    override fun onShowOverflowMenu(popupMenu: PopupMenu) {}
    override fun onCreateContainer(
        inflater: LayoutInflater,
        root: ViewGroup
    ): View {
        return inflater.inflate(
                R.layout.layout_priority, root, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Stored priority maps to child index priority - 1, with 0 kept at index 0 only so there
        // is a child to fetch. For example, priority 3 checks the button at index 2, while 0
        // clears the group instead. mPriority must map to an existing child.
        var priority: Int = mPriority
        priority = if (priority == 0) {
            0
        } else {
            priority - 1
        }
        val radioGroup: RadioGroup = view.findViewById<RadioGroup>(R.id.priority_list) ?: return
        val child = radioGroup.getChildAt(priority) as RadioButton
        if (mPriority == 0) radioGroup.clearCheck() else child.isChecked = true
        // Installed after the initial check, so restoring the saved priority does not call onSet;
        // ids outside the four buttons give null and are ignored.
        radioGroup.setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
            val pos: Int? = when (checkedId) {
                R.id.priority_i -> TaskEntity.PRIORITY_NOT_SET
                R.id.priority_ii -> TaskEntity.PRIORITY_LOW
                R.id.priority_iii -> TaskEntity.PRIORITY_NORMAL
                R.id.priority_iv -> TaskEntity.PRIORITY_HIGH
                else -> null
            }
            if (pos != null) {
                mOnChangeListener?.onSet(pos)
            }
        }
    }

    override fun onMenuItemClickListener(): PopupMenu.OnMenuItemClickListener {
        return PopupMenu.OnMenuItemClickListener { item ->
            item?.itemId?.let {
                if (it == R.id.menu_element_delete) {
                    delete()
                }
            }
            // Returns false for every item, including delete.
            false
        }
    }

    override fun delete() {
        super.delete()
        mOnChangeListener?.onDelete()
    }

    fun setData(priority: Int): PriorityField {
        mPriority = priority
        return this
    }

    fun setOnChangeListener(listener: OnChangeListener): PriorityField {
        mOnChangeListener = listener
        return this
    }

}
