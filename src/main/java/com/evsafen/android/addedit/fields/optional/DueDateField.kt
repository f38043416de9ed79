/*
 * Lets the user pick a due date and an optional due time, holds them as MlDate and MlTime, and
 * reports each change to an OnChangeListener. The caller seeds state with setData and registers
 * the listener before the view is built. onViewCreated then wires the three text views, redraws
 * the stored values, and opens the date dialog at once when the field was marked shown. Date
 * changes return through mDateSetListener and time changes through mOnTimeSetListener. The
 * overflow menu adds or removes the time, or deletes the field, and the UI offers a time only once
 * a date exists.
 */
package com.evsafen.android.addedit.fields.optional

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TimePicker

import androidx.appcompat.widget.PopupMenu

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.OptionalFieldContainer
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlTime
import com.evsafen.android.date.formatFullString
import com.evsafen.android.date.formatString
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.utils.DateUtils
import com.evsafen.android.utils.DialogUtils
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.OnTimeSetListener
import com.evsafen.android.widgets.AdvancedTextView

import org.koin.core.KoinComponent
import org.koin.core.inject

class DueDateField : OptionalFieldContainer(), KoinComponent {

    /**
     * Fallback date for the picker when no due date is set yet.
     */
    private var mInitialDate: MlDate? = null
    private var mDueDate: MlDate? = null
    private var mDueTime: MlTime? = null
    /**
     * When true, onViewCreated opens the date picker immediately.
     */
    private var mShown = false
    val settings: IMainSettings by inject()
    private var mTextDue: AdvancedTextView? = null
    private var mTextDueDate: AdvancedTextView? = null
    private var mTextDueTime: AdvancedTextView? = null
    private var mOnChangeListener: OnChangeListener? = null

    private val mCancelListener = DialogInterface.OnCancelListener {
        // No action on cancel
    }

    private val mDateSetListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            // The picker's month is zero-based, hence fromIndex0; showDialog converts back with
            // index0.
            MlDate(dayOfMonth, MlDate.Month.fromIndex0(monthOfYear), year).let {
                mTextDueDate?.text = it.formatFullString()
                setDueLink(false)

                // The listener is told before mDueDate is updated, so during onSetDate this field
                // still holds the previous date.
                mOnChangeListener?.onSetDate(it)
                mDueDate = it
            }

            val color = when {
                DateUtils.isToday(year, monthOfYear, dayOfMonth) ->
                    getResColor(R.color.basicDue)
                DateUtils.isPast(year, monthOfYear, dayOfMonth) ->
                    getResColor(R.color.basicDue)
                else -> {
                    getResColor(R.color.basicDue)
                }
            }
            mTextDueDate?.setTextColor(color)
            mTextDueTime?.setTextColor(color)
        }
    }

    private val mOnTimeSetListener = object : OnTimeSetListener() {
        override fun onSet(timePicker: TimePicker, time: MlTime) {
            mDueTime = time
            mTextDueTime?.text = time.formatString(settings.isTimeFormat24)

            mOnChangeListener?.onSetTime(time)
        }
    }

    override val mainIcon: Int = R.drawable.ic_date_white_48dp
    override val overflowMenu: Int? = R.menu.menu_set_date

    override fun onCreateContainer(inflater: LayoutInflater, root: ViewGroup): View =
            inflater.inflate(R.layout.layout_due_date, root, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        with(view) {
            mTextDue = findViewById(R.id.field_due_date)
            mTextDueDate = findViewById(R.id.field_due_date_date)
            mTextDueTime = findViewById(R.id.field_due_date_time)

            mTextDue?.setOnClickListener {
                onSetDueClick()
            }
            mTextDueDate?.setOnClickListener {
                onSetDueDateClick()
            }
            mTextDueTime?.setOnClickListener {
                onSetDueTimeClick()
            }
            if (mShown) showDialog()
            // Restores stored values so a recreated view shows the current date and time; without
            // a time, the time text is cleared.
            mDueDate?.let {
                mTextDueDate?.text = it.formatFullString()
                setDueLink(false)
            }
            mDueTime?.run {
                mTextDueTime?.text = formatString(settings.isTimeFormat24)
            } ?: run {
                mTextDueTime?.text = null
            }
        }
    }

    fun onSetDueClick() {
        showDialog()
    }

    fun onSetDueDateClick() {
        // Tapping the date text reopens the picker only once a date exists; the first date comes
        // from onSetDueClick.
        if (mDueDate != null) showDialog()
    }

    fun onSetDueTimeClick() {
        if (mDueDate == null) return
        val context = mContext?.get() ?: return

        // Only an existing time is edited here; a new time is added through the overflow menu,
        // starting at the current time.
        mDueTime?.let {
            DialogUtils.showTimePicker(context, mOnTimeSetListener, it)
        }
    }

    override fun onShowOverflowMenu(popupMenu: PopupMenu) {
        // Items are taken by position in menu_set_date: the first is enabled only when a date is
        // set and no time is, and the second only when a time is set.
        popupMenu.menu.getItem(MENU_ITEM_ADD_TIME).isEnabled = mDueDate != null && mDueTime == null
        popupMenu.menu.getItem(MENU_ITEM_REMOVE_TIME).isEnabled = mDueTime != null
    }

    override fun onMenuItemClickListener(): PopupMenu.OnMenuItemClickListener =
        object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                mContext?.get()?.let { context ->
                    when (item.itemId) {
                        R.id.menu_element_set_due_at -> {
                            DialogUtils.showTimePicker(context, mOnTimeSetListener, MlTime.now())
                        }
                        R.id.menu_element_delete_time -> {
                            mDueTime = null
                            mTextDueTime?.text = ""

                            // The listener gets MlTime(0, 0) rather than null for a removed time;
                            // setData likewise ignores a time whose minutesFromDayStart is 0.
                            mOnChangeListener?.onSetTime(MlTime(0, 0))
                        }
                        R.id.menu_element_delete -> {
                            delete()
                        }
                    }
                }
                return false
            }
        }

    override fun onContentClick() {
        onSetDueClick()
    }

    override fun delete() {
        super.delete()
        mOnChangeListener?.onDelete()
    }

    /**
     * Builder-style setup that returns this. A null dueDate leaves any existing mDueDate
     * unchanged, and a dueTime with minutesFromDayStart 0 is treated as no time, so mDueTime keeps
     * its previous value.
     */
    fun setData(dueDate: MlDate?, dueTime: MlTime, shown: Boolean, initialDate: MlDate?): DueDateField {
        mShown = shown
        mInitialDate = initialDate

        dueDate?.let {
            mDueDate = it
        }

        if (dueTime.minutesFromDayStart != 0) {
            mDueTime = dueTime
        }

        return this
    }

    fun setOnChangeListener(listener: OnChangeListener): DueDateField {
        mOnChangeListener = listener

        return this
    }

    fun showDialog() {
        // Opens at the due date, else at mInitialDate; if both are null or the context reference
        // yields null, no dialog appears.
        mContext?.get()?.let { context ->
            (mDueDate ?: mInitialDate)?.let { date ->
                DialogUtils.showDatePicker(
                        context,
                        mDateSetListener,
                        mCancelListener,
                        null,
                        date.year,
                        date.month.index0,
                        date.day
                )
            }
        }
    }

    /**
     * Toggles the label between an underlined call to action at full opacity and a plain label at
     * 0.87 alpha; the date listener and the view restore both pass false.
     */
    fun setDueLink(isLink: Boolean) = mTextDue?.run {
        if (isLink) {
            setText(R.string.info_action_set_due_date)
            setUnderline(true)
            setTextColor(getResColor(R.color.basicDue))
            setAlpha(1f)
        } else {
            setText(R.string.info_text_due)
            setUnderline(false)
            setTextColor(getResColor(R.color.basicPrimary))
            setAlpha(0.87f)
        }
    }

    interface OnChangeListener {

        fun onDelete()
        fun onSetDate(date: MlDate?)
        fun onSetTime(time: MlTime?)
    }

    companion object {
        /**
         * Positions of items in menu_set_date, used with Menu.getItem.
         */
        private const val MENU_ITEM_ADD_TIME = 0
        private const val MENU_ITEM_REMOVE_TIME = 1
    }
}
