/*
 * Binds a task's title, priority colour, star and completion checkbox into one edit row and writes
 * the user's changes back onto the task entity. setData must run before onCreateView, because the
 * listeners are only installed when a task is held and setEnableStatus dereferences that task.
 * setOnCheck supplies the callback that decides whether a completion may be stored. onCreateView
 * inflates and wires the row, onViewCreated can then focus the title, and refresh reapplies the
 * priority colour. The mStarred and mEnabled flags mirror task state and drive the alpha values
 * and drawables chosen by setEnabled, setStarred and setEditNameByCheck.
 */
package com.evsafen.android.addedit.fields.required

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatCheckBox

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.addedit.fields.IField
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.onTextChanged
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.utils.ToastUtils
import com.evsafen.android.utils.Utils
import com.evsafen.network.ISignInStorage

import io.realm.Realm

import org.koin.core.KoinComponent
import org.koin.core.inject

class EditTaskField(private val mRealm: Realm) : IField, KoinComponent {
    private var mIsChildrenCompletedCheck: (() -> Boolean)? = null
    private var mTask: TaskEntity? = null
    private var mEditName: EditText? = null
    private var mImageStar: ImageView? = null
    private var mContext: Context? = null
    private var mStarHit: LinearLayout? = null
    private var mCheckboxActive: AppCompatCheckBox? = null
    private var mCheckboxHit: LinearLayout? = null
    private var mIndicator: ImageView? = null
    /**
     * Copy of the task's starred flag, kept in step by setData and the star click handler; the
     * drawing methods read it instead of the entity.
     */
    private var mStarred: Boolean = false
    /**
     * False while the task has uncompleted children, as computed by setEnableStatus; while false
     * the checkbox listener refuses to store a completion.
     */
    private var mEnabled: Boolean = false
    private var mSetFocus: Boolean = false
    private val signInStorage: ISignInStorage by inject()

    override fun onCreateView(inflater: LayoutInflater, root: FieldRootLayout): View {
        val layout = inflater.inflate(R.layout.layout_edit_task, root, false)
        mContext = layout.context
        mIndicator = layout.findViewById(R.id.indicator)
        mCheckboxActive = layout.findViewById(R.id.checkboxActive)
        mCheckboxHit = layout.findViewById(R.id.checkboxHit)
        mEditName = layout.findViewById(R.id.editName)
        mImageStar = layout.findViewById(R.id.imageStar)
        mStarHit = layout.findViewById(R.id.starHit)

        mTask?.apply {
            mEditName?.setText(title)
            // Each edit stores the text with leading and trailing spaces and control characters
            // removed, so the title never keeps surrounding whitespace typed into the field.
            mEditName?.onTextChanged { text -> title = text.trim { it <= ' ' } }
            this@EditTaskField.setPriority(priority)

            mStarHit?.setOnClickListener {
                isStarred = !isStarred
                mStarred = isStarred
                setStarred()
            }

            // The wider hit area forwards taps to the checkbox, so both run the same
            // checked-change listener.
            mCheckboxHit?.setOnClickListener { mCheckboxActive?.performClick() }
            mCheckboxActive?.setButtonDrawable(R.drawable.ic_checkbox)
            setEnableStatus()

            // Stays false while the initial checked state is applied below
            var canPlaySound = false
            // Set while the listener restores the box, so the restore is not handled as a click
            var reverting = false
            mCheckboxActive?.setOnCheckedChangeListener { currBox, isChecked ->
                if (reverting) return@setOnCheckedChangeListener
                // During the initial check below, this only styles the row: a completed task gets
                // struck-through, half-transparent text.
                if (!canPlaySound) {
                    setEnabled(!isChecked)
                }

                val monthlyQuotaReached = !DataStorage.canCompleteTasks(mRealm)

                // Only user taps are refused when the monthly quota is used up; the initial state
                // is still applied while canPlaySound is false.
                if (monthlyQuotaReached && canPlaySound) {
                    ToastUtils.showToast(R.string.warning_text_monthly_quota)
                    Utils.playErrorSound()
                    reverting = true
                    currBox.isChecked = !isChecked
                    reverting = false
                } else if (mEnabled) {
                    // The completion is written only when the supplied callback returns true; with
                    // no callback set nothing is stored and the box snaps back to the stored
                    // state.
                    if (mIsChildrenCompletedCheck?.invoke() == true) {
                        isCompleted = isChecked
                        setEnabled(!currBox.isChecked)
                    }
                    // Restores the box to the stored completion state when it was not written;
                    // the restore is ignored by this listener.
                    reverting = true
                    currBox.isChecked = isCompleted
                    reverting = false
                } else if (!monthlyQuotaReached) {
                    ToastUtils.showToast(R.string.warning_message_complete_subtasks)
                }
            }

            // Runs the listener once with canPlaySound still false, which styles the row to match
            // the stored completion.
            mCheckboxActive?.isChecked = isCompleted
            canPlaySound = true
            setStarred()
        }
        return layout
    }

    override fun onViewCreated(view: View) {
        if (mSetFocus) {
            focus()
        }
    }

    override fun refresh() {
        mTask?.apply { this@EditTaskField.setPriority(priority) }
    }

    fun setEnableStatus() {
        // Throws if setData was not called first. Example: a task with one open subtask gets
        // mEnabled false and a checkbox dimmed to 0.38 alpha.
        if (DataStorage.hasNotCompletedChildren(mRealm, mTask!!.id())) {
            mEnabled = false
            mCheckboxActive?.alpha = 0.38f
        } else {
            mEnabled = true
        }
    }

    fun setPriority(priority: Int) {
        // Any priority outside these cases falls through to resource id 0.
        val color = when (priority) {
            0, TaskEntity.PRIORITY_NOT_SET -> R.color.priorityNone
            TaskEntity.PRIORITY_LOW -> R.color.priorityLow
            TaskEntity.PRIORITY_NORMAL -> R.color.priorityMedium
            TaskEntity.PRIORITY_HIGH -> R.color.priorityHigh
            else -> 0
        }
        mIndicator?.setImageResource(color)
        // PRIORITY_NOT_SET shares the none colour with 0 and is told apart only by the dimmed
        // alpha.
        mIndicator?.alpha = if (priority == TaskEntity.PRIORITY_NOT_SET) 0.38f else 1f
    }

    fun setEnabled(enable: Boolean) {
        // The drawable follows the task's stored completion, not the enable argument.
        mCheckboxActive?.setButtonDrawable(if (mTask?.isCompleted == true) R.drawable.ic_check_box_outline_blank_black else R.drawable.ic_checkbox)
        setEditNameByCheck(enable)
        // Overrides the star alpha set by setEditNameByCheck, so the star ends at 1.0 when starred
        // and 0.25 otherwise.
        mImageStar?.alpha = if (mStarred) 1.0f else .25f
    }

    fun setStarred() {
        val source = if (mStarred) R.drawable.ic_star_filled else R.drawable.ic_star_void
        mImageStar?.apply {
            setImageResource(source)
            alpha = if (mStarred) 1f else .25f
            if (mStarred) setColorFilter(R.color.taskItemAccent.getResColor())
            else colorFilter = null
        }
    }

    fun setEditNameByCheck(enable: Boolean) {
        mEditName?.apply {
            // Clears the strike-through bit with a mask when enabled and sets it otherwise,
            // leaving other paint flags intact; disabled text also drops to half alpha.
            paintFlags = if (enable) paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv() else paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            alpha = if (enable) 1.0f else 0.5f
        }
        mImageStar?.alpha = if (enable || mTask?.isStarred == true) 1.0f else 0.5f
    }

    /**
     * Returns the field so it can be chained with setOnCheck; the parameter shadows the field,
     * hence this.mSetFocus.
     */
    fun setData(taskEntity: TaskEntity, mSetFocus: Boolean): EditTaskField {
        mStarred = taskEntity.isStarred
        mTask = taskEntity
        this.mSetFocus = mSetFocus
        return this
    }

    fun setOnCheck(onCheck: () -> Boolean): EditTaskField {
        mIsChildrenCompletedCheck = onCheck
        return this
    }

    fun focus() {
        // The keyboard is requested only if the title actually took focus.
        if (mEditName?.requestFocus() == true) {
            val manager = mContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.showSoftInput(mEditName, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
