/*
 * Shows a ScheduleEntity's title and a priority-coloured indicator in an editable field. setData
 * must be called before onCreateView, since onCreateView reads mEntity to fill the title and
 * attach the edit listener; without it the title stays empty and edits are not stored. Title edits
 * are written into the entity without notifying anyone. Tapping the icon area shows a warning
 * alert instead of completing the schedule.
 */
package com.evsafen.android.addedit.fields.required

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.evsafen.android.R
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.addedit.fields.IField
import com.evsafen.android.extensions.onTextChanged
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.utils.Utils

class EditScheduleField (): IField {
    private var mEditName: EditText? = null
    private var mIndicator: ImageView? = null
    private var mEntity: ScheduleEntity? = null
    private var mSetFocus: Boolean = false
    private var mContext: Context? = null
    private var mIconLayout: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, root: FieldRootLayout): View {
        mContext = root.context
        val v = inflater.inflate(R.layout.layout_edit_schedule, root, false)
        mEditName = v.findViewById(R.id.edit_name)
        mIndicator = v.findViewById(R.id.bg)
        mIconLayout = v.findViewById(R.id.ll_icon)
        // Title binding and the first indicator colour happen only when an entity was set.
        mEntity?.let { entity ->
            mEditName?.setText(entity.title)
            mEditName?.onTextChanged { title -> entity.title = title.trim { c -> c <= ' ' } }
            setIndicatorColor(entity.priority)
        }
        mIconLayout?.setOnClickListener {
            Utils.alert(root.context, R.string.warning_message_schedule_cannot_complete)
        }
        return v
    }

    override fun onViewCreated(view: View) {
        // Focus is requested here, after onCreateView has found the title view.
        if (mSetFocus) focus()
    }

    override fun refresh() {
        // Re-reads priority so a change made to the entity elsewhere recolours the indicator.
        mEntity?.let { entity -> setIndicatorColor(entity.priority) }
    }

    /**
     * Returns this so it can be chained straight onto the constructor.
     */
    fun setData(entity: ScheduleEntity, setFocus: Boolean): EditScheduleField {
        mEntity = entity
        mSetFocus = setFocus
        return this
    }

    fun focus() {
        if (mEditName?.requestFocus() == true) {
            val imm = mContext?.getSystemService(Context.INPUT_METHOD_SERVICE)
            (imm as? InputMethodManager)?.showSoftInput(mEditName, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    // priority 0 and PRIORITY_NOT_SET show as disabled, unknown values clear the indicator
    fun setIndicatorColor(priority: Int) {
        val res = when (priority) {
            0, TaskEntity.PRIORITY_NOT_SET -> R.color.disabledBackground
            TaskEntity.PRIORITY_LOW -> R.color.priorityLow
            TaskEntity.PRIORITY_NORMAL -> R.color.priorityMedium
            TaskEntity.PRIORITY_HIGH -> R.color.priorityHigh
            else -> 0
        }
        mIndicator?.setImageResource(res)
    }
}
