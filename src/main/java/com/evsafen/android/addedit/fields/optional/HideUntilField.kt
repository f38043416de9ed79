/*
 * Edits a task's optional "hide until" date and time, plus a reminder toggle that only appears
 * once a date is set. setData seeds the date, time, reminder type and show flag, and onViewCreated
 * later binds the views and re-applies that state. Every edit path follows the same sequence: a
 * dialog or menu callback calls updateDateTime, then updateReminders, then reports the change
 * through OnChangeListener. The shared state is mHideUntilDate, mHideUntilTime and mReminderType,
 * and each view update uses safe calls, so setData can run before the views exist.
 */
package com.evsafen.android.addedit.fields.optional

import android.app.Activity
import android.app.DatePickerDialog
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.TimePicker

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.OptionalFieldContainer
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.date.MlTime
import com.evsafen.android.date.formatFullString
import com.evsafen.android.date.formatString
import com.evsafen.android.extensions.getResString
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.permissions.PermissionManager
import com.evsafen.android.reminders.ReminderType
import com.evsafen.android.sections.TasksSection
import com.evsafen.android.utils.DialogUtils
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.OnTimeSetListener
import com.evsafen.android.widgets.AdvancedTextView
import com.evsafen.android.widgets.dialogs.QuickHideMenu

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.core.KoinComponent
import org.koin.core.inject

class HideUntilField : OptionalFieldContainer(), KoinComponent {

    // Resolved lazily from Koin's root scope
    private val settings: IMainSettings by inject()

    override val mainIcon = R.drawable.ic_hu_field
    override val overflowMenu = R.menu.menu_set_date
    var mActivity: Activity? = null

    private var mHideUntilText: AdvancedTextView? = null
    private var mHideUntilDateText: AdvancedTextView? = null
    private var mHideUntilTimeText: AdvancedTextView? = null
    private var mReminderIcon: AppCompatImageView? = null
    private var mReminderHitZone: FrameLayout? = null

    private var mHideUntilDate: MlDate? = null
    private var mHideUntilTime: MlTime? = null

    /**
     * The initializer bypasses the setter, but every later assignment turns NOT_SET into the
     * settings default. So setData(..., NOT_SET, ...) stores the default instead.
     */
    private var mReminderType: ReminderType = settings.defaultReminder
        set(value) {
            field = if (value == ReminderType.NOT_SET) {
                settings.defaultReminder
            } else {
                value
            }
        }

    private var mOnChangeListener: OnChangeListener? = null

    /**
     * Read only in onViewCreated; when true, the quick menu opens with deleteOnCancel set, so
     * cancelling it removes the field.
     */
    private var mShow = false

    override fun onCreateContainer(inflater: LayoutInflater, root: ViewGroup): View {
        return inflater.inflate(R.layout.layout_hide_until, root, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        mHideUntilText = view.findViewById(R.id.hide_until_text)
        mHideUntilDateText = view.findViewById(R.id.hide_until_date_text)
        mHideUntilTimeText = view.findViewById(R.id.hide_until_time_text)
        mReminderIcon = view.findViewById(R.id.reminder_icon)
        mReminderHitZone = view.findViewById(R.id.reminder_hit_zone)

        mHideUntilText?.setOnClickListener {
            onHideUntilClick()
        }

        mHideUntilDateText?.setOnClickListener {
            onHideUntilDateClick()
        }

        mHideUntilTimeText?.setOnClickListener {
            onHideUntilTimeClick()
        }

        mReminderHitZone?.setOnClickListener {
            onReminderClick()
        }

        // The show flag must be set by setData before the view is created, or the initial dialog
        // never opens.
        if (mShow) {
            showDialog()
        }

        // A time at the very start of the day is treated as "no time"
        if (mHideUntilTime?.minutesFromDayStart == 0) {
            // Clearing here also drops the stored time, so a saved 00:00 shows no time text and
            // the overflow menu treats the field as date-only.
            updateDateTime(time = null)
        } else {
            updateDateTime()
        }
        updateReminders()
    }

    private fun onHideUntilClick() {
        // The held context must be an Activity for the fragmentManager cast below.
        val context = mContext?.get() ?: return
        val currentDateTime = MlDateTime.now()
        // The quick menu is seeded with the current moment, not the stored value, and cancelling
        // it leaves the field in place.
        DialogUtils.showMenuDialog(
            currentDateTime.mlDate,
            currentDateTime.mlTime,
            TasksSection.TodayMode.OFF,
            getDateTimeListener(false),
            (context as Activity).fragmentManager
        )
    }

    fun onHideUntilDateClick() {
        val context = mContext?.get() ?: return
        // Without a date there is nothing to edit, so the click is ignored.
        val date = mHideUntilDate ?: return
        // The picker takes a zero-based month, which mDateSetListener converts back with
        // fromIndex0.
        DialogUtils.showDatePicker(context, mDateSetListener, null, null, date.year, date.month.index0, date.day)
    }

    fun onHideUntilTimeClick() {
        val context = mContext?.get() ?: return
        val time = mHideUntilTime ?: return
        DialogUtils.showTimePicker(context, mOnTimeSetListener, time)
    }

    /**
     * Does nothing until setData has supplied an activity.
     */
    fun onReminderClick() {
        mActivity?.let {
            CoroutineScope(Dispatchers.Main).launch {
                // The pair holds the new type and whether to apply it. Turning reminders on needs
                // the notifications permission, so a refusal leaves the type unchanged, while
                // turning them off always applies.
                val newReminderType = when (mReminderType) {
                    ReminderType.NOT_SET,
                    ReminderType.NO_REMINDER -> {
                        val permissionManager = PermissionManager(it)
                        val granted = permissionManager.permissionGateway(
                            permissionsSet = setOf(CrossPlatformPermission.NOTIFICATIONS),
                            introText = getResString(R.string.info_action_reminders_notification_permission_intro),
                            notNowText = getResString(R.string.info_action_reminders_notification_permission_not_now)
                        )
                        ReminderType.NOTIFICATION to granted
                    }
                    ReminderType.NOTIFICATION -> {
                        ReminderType.NO_REMINDER to true
                    }
                }
                if (newReminderType.second) {
                    mReminderType = newReminderType.first
                    mOnChangeListener?.onSetReminderType(mReminderType)
                    updateReminders(mReminderType)
                }
            }
        }
    }

    /**
     * Keeps the current time, because updateDateTime defaults the omitted argument.
     */
    private val mDateSetListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            val date = MlDate(day = dayOfMonth, month = MlDate.Month.fromIndex0(monthOfYear), year = year)
            updateDateTime(date)
            updateReminders()
            mOnChangeListener?.onSetDate(mHideUntilDate)
        }
    }

    private val mOnTimeSetListener = object : OnTimeSetListener() {
        override fun onSet(view: TimePicker, mlTime: MlTime) {
            updateDateTime(time = mlTime)
            updateReminders()
            mOnChangeListener?.onSetTime(mlTime)
        }
    }

    /**
     * An omitted argument keeps the current value, while an explicit null clears it. For example,
     * updateDateTime(time = null) keeps the date and drops the time.
     */
    private fun updateDateTime(date: MlDate? = mHideUntilDate, time: MlTime? = mHideUntilTime) {
        mHideUntilDate = date
        mHideUntilTime = time

        mHideUntilDateText?.text = date?.formatFullString()
        mHideUntilTimeText?.text = time?.formatString(settings.isTimeFormat24)
        // The "later" link appears only when no date is set, taking the place of the date line.
        setHideUntilLink(mHideUntilDate == null)
    }

    /**
     * The reminder line depends on a date existing. With no date, it is hidden and NOT_SET is
     * reported.
     */
    private fun updateReminders(newReminderType: ReminderType = mReminderType) {
        if (mHideUntilDate != null) {
            showReminderLine(newReminderType)
        } else {
            hideReminderLine()
        }
    }

    private fun hideReminderLine() {
        mReminderIcon?.visibility = View.GONE
        // Without a date, the hit zone opens the quick menu instead of toggling reminders.
        mReminderHitZone?.setOnClickListener { onHideUntilClick() }
        // mReminderType is left as it is, so the earlier choice comes back when a date is set
        // again.
        mOnChangeListener?.onSetReminderType(ReminderType.NOT_SET)
    }

    private fun showReminderLine(reminderType: ReminderType) {
        // Goes through the setter, so a NOT_SET argument becomes the settings default before the
        // icon is chosen.
        mReminderType = reminderType
        mReminderIcon?.visibility = View.VISIBLE
        mReminderHitZone?.setOnClickListener { onReminderClick() }
        mOnChangeListener?.onSetReminderType(mReminderType)
        when (mReminderType) {
            ReminderType.NOT_SET,
            ReminderType.NO_REMINDER -> mReminderIcon?.setImageResource(R.drawable.ic_reminder_off)
            else -> {
                mReminderIcon?.setImageResource(R.drawable.ic_reminder_on)
            }
        }
    }

    /**
     * Item 0 is enabled only for a date without a time, and item 1 only when a time exists. For
     * example, date set and time null enables item 0 and disables item 1.
     */
    override fun onShowOverflowMenu(popupMenu: PopupMenu) {
        popupMenu.getMenu().getItem(0).isEnabled = mHideUntilDate != null && mHideUntilTime == null
        popupMenu.getMenu().getItem(1).isEnabled = mHideUntilTime != null
    }

    override fun onMenuItemClickListener(): PopupMenu.OnMenuItemClickListener {
        return object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                val context = mContext?.get() ?: return false
                when (menuItem.itemId) {
                    // The picker starts at the current time and reuses mOnTimeSetListener, so the
                    // result follows the same update path.
                    R.id.menu_element_set_due_at -> DialogUtils.showTimePicker(context, mOnTimeSetListener, MlTime.now())
                    // Listeners get MlTime(0, 0) rather than null, matching the rule in
                    // onViewCreated that zero minutes means no time.
                    R.id.menu_element_delete_time -> updateDateTime(time = null).also { mOnChangeListener?.onSetTime(MlTime(0, 0)) }
                    R.id.menu_element_delete -> delete()
                }
                // Every click, handled or not, is reported as not consumed.
                return false
            }
        }
    }

    override fun onContentClick() {
        onHideUntilClick()
    }

    /**
     * The superclass removal runs first, then listeners are told the field is gone.
     */
    override fun delete() {
        super.delete()
        mOnChangeListener?.onDelete()
    }

    /**
     * Unlike onHideUntilClick, cancelling this dialog deletes the field.
     */
    fun showDialog() {
        val context = mContext?.get() ?: return
        val currentDateTime = MlDateTime.now()
        DialogUtils.showMenuDialog(
            currentDateTime.mlDate,
            currentDateTime.mlTime,
            TasksSection.TodayMode.OFF,
            getDateTimeListener(true),
            (context as Activity).fragmentManager
        )
    }

    /**
     * Returns this for chaining, and the reminder line is refreshed with the given type even
     * before the views are bound.
     */
    fun setData(activity: Activity?, date: MlDate?, time: MlTime?, reminderType: ReminderType, show: Boolean) = apply {
        mActivity = activity
        mReminderType = reminderType
        mShow = show
        updateDateTime(date, time)
        updateReminders(reminderType)
    }

    fun setOnChangeListener(listener: OnChangeListener) = apply {
        mOnChangeListener = listener
    }

    private fun setHideUntilLink(showLink: Boolean) {
        mHideUntilText?.run {
            if (showLink) {
                visibility = View.VISIBLE
                setText(R.string.info_action_hide_until_later)
                setUnderline(true)
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * onSet reports both date and time, even when only one changed, and either may be null.
     */
    private fun getDateTimeListener(deleteOnCancel: Boolean) = object : QuickHideMenu.SetDateTimeListener {
        override fun onSet(date: MlDate?, time: MlTime?) {
            updateDateTime(date, time)
            updateReminders()
            mOnChangeListener?.onSetDate(mHideUntilDate)
            mOnChangeListener?.onSetTime(mHideUntilTime)
        }

        override fun onCancel() {
            if (deleteOnCancel) {
                delete()
            }
        }
    }

    /**
     * Receives every edit made in this field.
     */
    interface OnChangeListener {
        fun onDelete()
        fun onSetDate(date: MlDate?)
        fun onSetTime(time: MlTime?)
        fun onSetReminderType(reminderType: ReminderType)
    }

}
