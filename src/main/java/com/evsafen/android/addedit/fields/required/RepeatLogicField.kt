/*
 * Shows and edits a schedule's repeat rule in an add/edit form: mode, periodicity, interval,
 * weekdays, day of month, months, time, starting date and a reminder toggle. When setData runs
 * before onCreateView, the stored mode is shown; without a template, most setters return early or
 * only touch views, because they write through mRepeat. onCreateView binds the text lines, opens a
 * dialog for each line on tap and applies the mode through initMode. Each choice goes through a
 * setter that writes into the shared RepeatTemplate, redraws its line and calls onChange, which
 * notifies the listener and posts the template to the schedule screen. Overlap between the repeat
 * time and the due time is exchanged with sibling fields through OverlapEvent posts and an
 * EventBus subscription.
 */
package com.evsafen.android.addedit.fields.required

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import com.evsafen.android.R
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.addedit.fields.OverlapEvent
import com.evsafen.android.addedit.fields.RequiredFieldContainer
import com.evsafen.android.date.formatFullString
import com.evsafen.android.date.formatString
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlTime
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.Periodicity
import com.evsafen.android.models.RepeatType
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.logics.DueTemplate
import com.evsafen.android.models.logics.repeat.RepeatTemplate
import com.evsafen.android.models.logics.repeat.model.Mode
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.permissions.PermissionManager
import com.evsafen.android.reminders.ReminderType
import com.evsafen.android.utils.DateUtils
import com.evsafen.android.utils.DialogUtils
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.OnTimeSetListener
import com.evsafen.android.utils.Post
import com.evsafen.android.utils.Utils
import com.evsafen.android.widgets.dialogs.RepeatLogicMainMenu
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.core.KoinComponent
import org.koin.core.inject

class RepeatLogicField : RequiredFieldContainer(), KoinComponent {
    private var mOnChangeListener: OnChangeListener? = null
    /**
     * Template being edited; null until setData finds a starting date, and while null the setters
     * below return early or only update views.
     */
    private var mRepeat: RepeatTemplate? = null
    private var mPeriodicity: TextView? = null
    private var mRepeatType: TextView? = null
    private var mInterval: TextView? = null
    private var mSpecificDays: TextView? = null
    private var mStartingDate: TextView? = null
    private var mTime: TextView? = null
    private var mMonth: TextView? = null
    private var mOverlap: TextView? = null
    private var mReminderIcon: AppCompatImageView? = null
    /**
     * Schedule from setData; its due offset and due time are read for the overlap check, and it is
     * wrapped in a DueTemplate whenever the starting date changes.
     */
    private var mSchedule: ScheduleEntity? = null
    val settings: IMainSettings by inject()

    /**
     * Activity used for the notification permission request; while null, tapping the reminder icon
     * does nothing.
     */
    private var mActivity: Activity? = null

    /**
     * Assigning NOT_SET stores settings.defaultReminder instead, so setData and showReminderLine
     * never keep NOT_SET unless the default itself is NOT_SET.
     */
    private var mReminderType: ReminderType = settings.defaultReminder
        set(value) {
            field = if (value == ReminderType.NOT_SET) {
                settings.defaultReminder
            } else {
                value
            }
        }

    /**
     * Shared by the overflow menu and the time line; a picked time goes through setTime, which
     * also rechecks overlap.
     */
    private val mOnTimeSetListener = object : OnTimeSetListener() {
        override fun onSet(timePicker: TimePicker, time: MlTime) {
            setTime(time)
        }
    }

    override val mainIcon: Int = R.drawable.ic_history_black_24dp

    /**
     * True only when the due date has no offset (null or 0), both times exist and the repeat time
     * is later in the day than the due time; e.g. a repeat time of 600 minutes from day start
     * against a due time of 570 gives true, and 570 against 570 gives false.
     */
    private val isOverlap: Boolean get() {
        val dueTemplate = DueTemplate(mSchedule?.getDueDateOffset(), mSchedule?.getDueTime())
        val mRepeatTime = mRepeat?.time
        val dueTime = dueTemplate.time
        return if ((dueTemplate.offset == null || dueTemplate.offset == 0) && mRepeatTime != null && dueTime != null) {
            mRepeatTime.minutesFromDayStart > dueTime.minutesFromDayStart
        } else false
    }

    companion object {
    }

    /**
     * Builds 31 labels where index i stands for day i + 1: days 1 to 28 get a trailing period and
     * days 29 to 31 get the truncation note after a space. onSpecificDaysClick relies on this
     * index-to-day mapping.
     */
    private val daysOfTheMonth: Array<String> get() {
        val numbers = arrayOfNulls<String>(31)
        for (i in numbers.indices) {
            val day = i + 1
            val builder = StringBuilder(Utils.getNumeral(day))
            // days that not every month has
            if (day > 28) {
                builder.append(" ").append(getResString(R.string.info_text_repeat_truncated))
            } else {
                builder.append(".")
            }
            numbers[i] = builder.toString()
        }
        // Every slot is filled in the loop, so filterNotNull only changes the element type and all
        // 31 entries remain.
        return numbers.filterNotNull().toTypedArray()
    }

    /**
     * Overflow menu for the time: setting a time opens the picker at 9:00, and removing it clears
     * the time and reports no overlap. The listener returns false, so the click is not reported as
     * consumed.
     */
    @SuppressLint("RestrictedApi")
    private fun onMenuClick(view: View) {
        val context = mContext?.get() ?: return
        val pm = PopupMenu(context, view)
        pm.inflate(R.menu.menu_repeat)
        pm.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_set_time -> {
                    DialogUtils.showTimePicker(mContext?.get(), mOnTimeSetListener, MlTime(9, 0))
                }
                R.id.action_remove_time -> {
                    setTime(null)
                    changeOverlap(false)
                }
            }
            false
        }
        val isTime = mRepeat?.time != null
        // Items are reached by position, so reordering menu_repeat changes which action each line
        // enables; setting is enabled only without a time, removing only with one.
        pm.menu.getItem(0).isEnabled = !isTime
        pm.menu.getItem(1).isEnabled = isTime
        pm.show()
    }

    /**
     * Choosing a different periodicity switches to that periodicity's default mode, e.g. MONTHLY
     * starts at MONTHLY_FIRST_DAY and WEEKLY at WEEKLY_EACH_WEEKDAY. Choosing the current one, or
     * null, changes nothing, which keeps any finer mode already picked.
     */
    private fun onPeriodicityClick() {
        val listener = object: RepeatLogicMainMenu.RepeatLogicListener {
            override fun onSet(periodicity: Periodicity?) {
                if (mRepeat?.periodicity != periodicity) {
                    when (periodicity) {
                        null -> {}
                        Periodicity.DAILY -> { initMode(Mode.DAILY_ALL_DAY) }
                        Periodicity.WEEKLY -> { initMode(Mode.WEEKLY_EACH_WEEKDAY) }
                        Periodicity.MONTHLY -> { initMode(Mode.MONTHLY_FIRST_DAY) }
                        Periodicity.YEARLY -> { initMode(Mode.YEARLY_FIRST_DAY) }
                        Periodicity.EVERY_N_DAYS -> { initMode(Mode.EVERY_N_DAYS) }
                        Periodicity.EVERY_N_MONTHS -> { initMode(Mode.EVERY_N_MONTHS_FIRST_DAY) }
                        Periodicity.SPEC_DAYS -> { initMode(Mode.SPECIFIC_DAYS_OF_THE_WEEK) }
                        Periodicity.SPEC_MONTHS -> { initMode(Mode.SPECIFIC_MONTHS_FIRST_DAY) }
                    }
                }
            }
        }
        // The context is cast to Activity to reach the framework fragment manager that the menu
        // dialog is shown with.
        val fm = (mContext?.get() as Activity).fragmentManager
        DialogUtils.showRepeatLogicMainMenuDialog(listener, fm)
    }

    /**
     * Shows a plain list dialog and returns it; a tap on a list item also dismisses the dialog
     * through AlertDialog's own list handling.
     */
    private fun showDialog(
        context: Context,
        items: Array<out String>,
        onClickListener: ((dialog: DialogInterface, which: Int) -> Unit)?
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setItems(items, onClickListener)
        return builder.show()
    }

    /**
     * Routes the repeat-type line by periodicity: yearly, every-N-months and specific-months share
     * one dialog, while every-N-days and specific-days taps open nothing. Returns when there is no
     * template or context.
     */
    private fun onRepeatTypeClick() {
        val context = mContext?.get() ?: return
        val periodicity = mRepeat?.periodicity
        when (periodicity ?: return) {
            Periodicity.DAILY -> onDailyClick(context)
            Periodicity.WEEKLY -> onWeeklyClick(context)
            Periodicity.MONTHLY -> onMonthlyClick(context)
            Periodicity.SPEC_MONTHS, Periodicity.EVERY_N_MONTHS, Periodicity.YEARLY -> {
                onYearlyClick(context, periodicity)
            }
            else -> { return }
        }
    }

    /**
     * Index 0 keeps every day (DAILY_ALL_DAY) and index 1 selects DAILY_EXCLUDE; initMode then
     * redraws the lines for the chosen mode.
     */
    private fun onDailyClick(context: Context) {
        val items = arrayOf(
            getResString(R.string.info_text_repeat_daily_include),
            getResString(R.string.info_text_repeat_daily_exclude)
        )
        showDialog(context, items) { dialog, which ->
            val mode = if (which == 0) Mode.DAILY_ALL_DAY else Mode.DAILY_EXCLUDE
            initMode(mode)
            dialog.dismiss()
        }
    }

    /**
     * Picks one weekday and converts the list index to the Sunday-first index used for storage.
     * With a Monday-first week, index 6 maps to 0 and any other index moves up by one, e.g. index
     * 1 becomes 2; with a Sunday-first week the index is kept.
     */
    private fun onWeeklyClick(context: Context) {
        val items = DateUtils.getWeekdaysName()
        showDialog(context, items) { dialog, which ->
            // list starts with Monday, weekdays start with Sunday
            var day = which
            if (!settings.isStartDayOfTheWeekSunday() && which == 6) {
                day = 0
            } else if (!settings.isStartDayOfTheWeekSunday()) {
                day++
            }
            // Resetting the mode redraws the other lines first; the chosen weekday is written
            // afterwards so it replaces the repeat-type text.
            initMode(Mode.WEEKLY_EACH_WEEKDAY)
            setWeekdays(day)
            dialog.dismiss()
        }
    }

    /**
     * Maps the three choices to the first, last or a specific day of the month; any index outside
     * 0..2 returns without changing the mode.
     */
    private fun onMonthlyClick(context: Context) {
        val items = arrayOf(
            getResString(R.string.info_text_repeat_monthly_first),
            getResString(R.string.info_text_repeat_monthly_last),
            getResString(R.string.info_text_repeat_monthly_spec_day)
        )
        showDialog(context, items) { dialog, which ->
            val mode = when (which) {
                0 -> Mode.MONTHLY_FIRST_DAY
                1 -> Mode.MONTHLY_LAST_DAY
                2 -> Mode.MONTHLY_SPECIFIC_DAY
                else -> return@showDialog
            }
            initMode(mode)
            dialog.dismiss()
        }
    }

    /**
     * Reuses the monthly labels and picks the mode for the given periodicity, e.g. choice 1 with
     * EVERY_N_MONTHS gives EVERY_N_MONTHS_LAST_DAY, while YEARLY falls to the else branches and
     * gets the YEARLY_ modes.
     */
    private fun onYearlyClick(context: Context, periodicity: Periodicity) {
        val items = arrayOf(
            getResString(R.string.info_text_repeat_monthly_first),
            getResString(R.string.info_text_repeat_monthly_last),
            getResString(R.string.info_text_repeat_monthly_spec_day)
        )
        showDialog(context, items) { dialog, which ->
            val mode = when (which) {
                0 -> when (periodicity) {
                    Periodicity.SPEC_MONTHS -> Mode.SPECIFIC_MONTHS_FIRST_DAY
                    Periodicity.EVERY_N_MONTHS -> Mode.EVERY_N_MONTHS_FIRST_DAY
                    else -> Mode.YEARLY_FIRST_DAY
                }
                1 -> when (periodicity) {
                    Periodicity.SPEC_MONTHS -> Mode.SPECIFIC_MONTHS_LAST_DAY
                    Periodicity.EVERY_N_MONTHS -> Mode.EVERY_N_MONTHS_LAST_DAY
                    else -> Mode.YEARLY_LAST_DAY
                }
                2 -> when (periodicity) {
                    Periodicity.SPEC_MONTHS -> Mode.SPECIFIC_MONTHS_SPECIFIC_DAY
                    Periodicity.EVERY_N_MONTHS -> Mode.EVERY_N_MONTHS_SPECIFIC_DAY
                    else -> Mode.YEARLY_SPECIFIC_DAY
                }
                else -> return@showDialog
            }
            initMode(mode)
            dialog.dismiss()
        }
    }

    /**
     * Only every-N-days and every-N-months templates have an interval; other periodicities ignore
     * the tap.
     */
    private fun onIntervalClick() {
        val periodicity = mRepeat?.periodicity
        if (periodicity == Periodicity.EVERY_N_DAYS || periodicity == Periodicity.EVERY_N_MONTHS) {
            viewDialog()
        }
    }

    /**
     * For DAILY_EXCLUDE or SPEC_DAYS it opens a weekday checklist; for MONTHLY_SPEC_DAY it lists
     * days 1 to 31 and stores the tapped index plus one; otherwise nothing opens. Weekdays are
     * stored Sunday-first, so with a Monday-first week they are rotated for display and rotated
     * back on Done, e.g. stored index 0 (Sunday) is shown at 6 and returns to 0.
     */
    private fun onSpecificDaysClick() {
        val context = mContext?.get() ?: return
        val repeatTemplate = mRepeat ?: return
        val isMondayFirst = !settings.isStartDayOfTheWeekSunday()
        val days =
            if (repeatTemplate.repeatType == RepeatType.DAILY_EXCLUDE ||
                repeatTemplate.periodicity == Periodicity.SPEC_DAYS) {
                val weekdays = repeatTemplate.weekdays
                if (isMondayFirst) {
                    booleanArrayOf(weekdays[1], weekdays[2], weekdays[3], weekdays[4], weekdays[5],
                        weekdays[6], weekdays[0])
                } else {
                    // With a Sunday-first week, the stored order already matches the list, so no
                    // rotation is needed.
                    repeatTemplate.weekdays
                }
            } else if (repeatTemplate.repeatType == RepeatType.MONTHLY_SPEC_DAY) {
                showDialog(context, daysOfTheMonth) { _, which ->
                    setSpecificDays(which + 1)
                }
                return
            } else {
                return
            }
        val items = DateUtils.getWeekdaysName()
        val builder = AlertDialog.Builder(context)
        // Each check only changes the working array; the template is updated when Done passes the
        // array to setSpecificDays.
        builder.setMultiChoiceItems(items, days) { _, which, isChecked ->
            days[which] = isChecked
        }
        builder.setPositiveButton(
            R.string.info_action_done) { dialog, _ ->
            val weekdays = if (isMondayFirst) {
                booleanArrayOf(days[6], days[0], days[1], days[2], days[3], days[4], days[5])
            } else {
                days
            }
            setSpecificDays(weekdays)
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * YEARLY picks one month, stored 1-based (list index 0 becomes month 1); SPEC_MONTHS opens a
     * checklist over the template's month flags that is committed on Done through setSpecMonths;
     * any other periodicity ignores the tap.
     */
    private fun onMonthClick() {
        val context = mContext?.get() ?: return
        val repeatTemplate = mRepeat ?: return
        when (repeatTemplate.periodicity) {
            Periodicity.YEARLY -> {
                showDialog(context, DateUtils.getMonthsNames()) { dialog, item ->
                    setMonthOfYear(item + 1)
                    dialog.dismiss()
                }
                return
            }
            Periodicity.SPEC_MONTHS -> {
                val items = DateUtils.getMonthsNames()
                val months = repeatTemplate.specMonths

                val builder = AlertDialog.Builder(context)
                builder.setMultiChoiceItems(items, months) { _, which, isChecked ->
                    months[which] = isChecked
                }
                builder.setPositiveButton(
                    R.string.info_action_done
                ) { dialog, _ ->
                    setSpecMonths(months)
                    dialog.dismiss()
                }
                builder.show()
            }
            else -> { return }
        }
    }

    /**
     * The picker opens at the current repeat time, or at the present time when none is set.
     */
    private fun onTimeClick() {
        val time = mRepeat?.time ?: MlTime.now()
        DialogUtils.showTimePicker(mContext?.get(), mOnTimeSetListener, time)
    }

    /**
     * DatePickerDialog reports a zero-based month, hence fromIndex0; the picker opens on the
     * current starting date, or on today when there is none.
     */
    private fun onStartingClick() {
        val listener =
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                setStartingDate(MlDate(dayOfMonth, MlDate.Month.fromIndex0(monthOfYear), year))
            }
        DialogUtils.showDatePicker(
            mContext?.get(),
            listener, null, null, mRepeat?.startingDate ?: MlDate.today())
    }

    /**
     * Toggles the reminder. From NOT_SET or NO_REMINDER it requests the notification permission
     * and moves to NOTIFICATION only if access is granted; from NOTIFICATION it moves to
     * NO_REMINDER without asking. The request runs in a coroutine on the main dispatcher.
     */
    private fun onReminderClick() {
        mActivity?.also { activity ->
            CoroutineScope(Dispatchers.Main).launch {
                val (reminderType,  hasAccess) = when (mReminderType) {
                    ReminderType.NOT_SET, ReminderType.NO_REMINDER -> {
                        ReminderType.NOTIFICATION to
                                PermissionManager(activity).permissionGateway(
                                    setOf(CrossPlatformPermission.NOTIFICATIONS),
                                    getResString(
                                        R.string.info_action_reminders_notification_permission_intro),
                                    getResString(
                                        R.string.info_action_reminders_notification_permission_not_now)
                                )
                    }
                    ReminderType.NOTIFICATION -> ReminderType.NO_REMINDER to true
                }
                // When access is refused nothing is stored or redrawn, so the icon keeps its off
                // state.
                if (hasAccess) {
                    mReminderType = reminderType
                    mOnChangeListener?.onSetReminderType(reminderType)
                    updateReminders(reminderType)
                }
            }
        }
    }

    /**
     * The default argument is the current type; onCreateView relies on it to draw the icon from
     * the value that setData stored.
     */
    private fun updateReminders(
        type: ReminderType = mReminderType
    ) {
        showReminderLine(type)
    }

    /**
     * Stores the type through the NOT_SET-mapping setter, makes the icon visible and reports the
     * type to the listener. NOT_SET and NO_REMINDER show the off icon; any other type shows the on
     * icon.
     */
    private fun showReminderLine(
        type: ReminderType
    ) {
        mReminderType = type
        mReminderIcon?.visibility = View.VISIBLE
        mOnChangeListener?.onSetReminderType(mReminderType)
        when (mReminderType) {
            ReminderType.NOT_SET, ReminderType.NO_REMINDER ->
                mReminderIcon?.setImageResource(R.drawable.ic_reminder_off)
            else ->
                mReminderIcon?.setImageResource(R.drawable.ic_reminder_on)
        }
    }

    /**
     * Registers for OverlapEvent before building the view, binds every line, draws the reminder
     * icon and attaches the click handlers.
     */
    public override fun onCreateView(
        inflater: LayoutInflater, root: FieldRootLayout
    ): View {
        Utils.registerEventBus(this)
        val view = super.onCreateView(inflater, root)
        mPeriodicity = view.findViewById(R.id.periodicity)
        mRepeatType = view.findViewById(R.id.repeat_type)
        mInterval = view.findViewById(R.id.interval)
        mSpecificDays = view.findViewById(R.id.specific_days)
        mStartingDate = view.findViewById(R.id.starting_date)
        mTime = view.findViewById(R.id.time)
        mOverlap = view.findViewById(R.id.overlap)
        mMonth = view.findViewById(R.id.month)
        mReminderIcon = view.findViewById(R.id.reminder)

        updateReminders()

        mPeriodicity?.setOnClickListener { onPeriodicityClick() }
        mRepeatType?.setOnClickListener { onRepeatTypeClick() }
        mInterval?.setOnClickListener { onIntervalClick() }
        mSpecificDays?.setOnClickListener { onSpecificDaysClick() }
        mMonth?.setOnClickListener { onMonthClick() }
        mTime?.setOnClickListener { onTimeClick() }
        mStartingDate?.setOnClickListener { onStartingClick() }
        mReminderIcon?.setOnClickListener { onReminderClick() }
        view.findViewById<ImageView>(R.id.overflow).setOnClickListener { onMenuClick(view = it) }
        mIconOverflowMenu?.visibility = View.VISIBLE
        // Runs only after every view is bound, so the setters it triggers can fill each line;
        // DAILY_ALL_DAY is used when setData left no template.
        initMode(mRepeat?.mode ?: Mode.DAILY_ALL_DAY)
        return view
    }

    override fun onViewCreated(view: View) {

    }

    override fun onCreateContainer(inflater: LayoutInflater, root: ViewGroup): View {
        return inflater.inflate(R.layout.layout_repeat_logic_element, root, false)
    }

    /**
     * Lists intervals 1 to 100; list index 0 means an interval of 1, so setInterval receives the
     * index plus one.
     */
    private fun viewDialog() {
        val context = mContext?.get() ?: return
        val items = Array(100) {
            (it + 1).toString()
        }
        val builder = AlertDialog.Builder(context)
        builder.setItems(items) { _, item -> setInterval(item + 1) }
        builder.show()
    }

    /**
     * Returns this for chaining with setOnChangeListener. A template is built only when the
     * schedule has a starting date; otherwise mRepeat keeps its earlier value, which is null on
     * first use.
     */
    fun setData(activity: Activity?, schedule: ScheduleEntity): RepeatLogicField {
        mActivity = activity
        mReminderType = schedule.getHUReminder()
        mSchedule = schedule
        schedule.getStarting()?.also {
            mRepeat = RepeatTemplate(schedule.getRepeatRegular(), it)
        }
        return this
    }

    /**
     * Receives overlap posts on the main thread and skips REPEAT_LOGIC posts, which are this
     * field's own, so only other fields change the warning line here.
     */
    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleUpdateOverlap(event: OverlapEvent) {
        if (event.type !== OverlapEvent.Type.REPEAT_LOGIC) {
            updateOverlapView(event.value)
        }
    }

    /**
     * Stores the mode, then redraws the periodicity line with month, time, start, interval and
     * months, and then the repeat type and specific days. Several of these steps call onChange, so
     * one mode change notifies listeners more than once.
     */
    private fun initMode(mode: Mode) {
        mRepeat?.mode = mode
        setPeriodicityMode(mode.periodicity)
        setRepeatType(mode.repeatType)
    }

    /**
     * The setters called here also hide lines that do not fit the new periodicity, e.g.
     * setInterval hides the interval line unless the periodicity is every N days or every N
     * months.
     */
    private fun setPeriodicityMode(periodicity: Periodicity) {
        mPeriodicity?.text = getPeriodicityText(periodicity)
        mRepeat?.also {
            setMonthOfYear(it.monthOfYear)
            setTime(it.time)
            setStartingDate(it.startingDate)
            setInterval(it.interval)
            setSpecMonths(it.specMonths)
        }
        onChange()
    }

    /**
     * NONE hides the repeat-type line; any other type shows its text. The specific-days line is
     * then refreshed for the new type.
     */
    private fun setRepeatType(type: RepeatType) {
        if (type == RepeatType.NONE) {
            mRepeatType?.visibility = View.GONE
        } else {
            mRepeatType?.visibility = View.VISIBLE
            mRepeatType?.text = getRepeatTypeText(type)
        }
        initSpecificDays()
        onChange()
    }

    /**
     * DAILY_EXCLUDE shows the weekday line, MONTHLY_SPEC_DAY shows the day-of-month line and other
     * types hide it. SPEC_DAYS then shows the weekday line whatever the repeat type is.
     */
    private fun initSpecificDays() {
        mRepeat?.also {
            when (it.repeatType) {
                RepeatType.DAILY_EXCLUDE -> setSpecificDays(it.weekdays)
                RepeatType.MONTHLY_SPEC_DAY -> setSpecificDays(it.dayOfMonth)
                else -> mSpecificDays?.visibility = View.GONE
            }
            if (it.periodicity == Periodicity.SPEC_DAYS) {
                setSpecificDays(it.weekdays)
            }
            onChange()
        }
    }

    /**
     * Accepted only for DAILY_EXCLUDE or SPEC_DAYS templates. Indexes are Sunday-first, matching
     * Calendar.DAY_OF_WEEK minus 1, so an empty choice made on a Tuesday (DAY_OF_WEEK 3) sets
     * index 2.
     */
    private fun setSpecificDays(weekdays: BooleanArray) {
        mRepeat?.also {
            if (it.repeatType != RepeatType.DAILY_EXCLUDE &&
                it.periodicity != Periodicity.SPEC_DAYS)
                return

            // ORs every entry, so this is true as soon as any weekday is checked.
            fun hasSelectedWeekday(): Boolean {
                var anySelected = false
                for (selected in weekdays) {
                    anySelected = anySelected or selected
                }
                return anySelected
            }

            // nothing selected: fall back to today
            if (!hasSelectedWeekday()) {
                val calendar = Calendar.getInstance()
                val day = calendar.get(Calendar.DAY_OF_WEEK)
                weekdays[day - 1] = true
            }
            it.weekdays = weekdays
            onChange()
            mSpecificDays?.visibility = View.VISIBLE
            mSpecificDays?.text = Utils.getUnderline(getActiveDaysOfWeek(it.weekdays))
        }
    }

    /**
     * Accepted only for MONTHLY_SPEC_DAY; stores the 1-based day and shows it as an underlined
     * numeral.
     */
    private fun setSpecificDays(dayOfMonth: Int) {
        mRepeat?.also {
            if (it.repeatType != RepeatType.MONTHLY_SPEC_DAY)
                return
            it.dayOfMonth = dayOfMonth
            onChange()
            mSpecificDays?.visibility = View.VISIBLE
            val day = Utils.getNumeral(dayOfMonth)
            mSpecificDays?.text = Utils.getUnderline(day)
        }
    }

    /**
     * Only for SPEC_MONTHS; index 0 is the first month and indexes 0 to 11 are read. Checked names
     * are joined with commas, e.g. flags at 0 and 2 give the first and third month names, and the
     * result fills the in-month text.
     */
    private fun setSpecMonths(specMonths: BooleanArray) {
        mRepeat?.also {
            if (it.periodicity !== Periodicity.SPEC_MONTHS)
                return
            it.specMonths = specMonths
            onChange()
            mMonth?.visibility = View.VISIBLE
            val builder = StringBuilder()
            for (i in 0..11) {
                if (specMonths[i]) {
                    // A separator is added only once a name is already present, so the list never
                    // starts with a comma.
                    if (builder.toString().isNotEmpty()) {
                        builder.append(", ")
                    }
                    builder.append(DateUtils.getMonthsNames()[i])
                }
            }
            val text = String.format(getResString(R.string.info_text_repeat_yearly_in_month), builder)
            mMonth?.text = Utils.getUnderline(text)
        }
    }

    /**
     * month is 1-based, hence month - 1 when indexing the names. Other periodicities hide the
     * month line; for SPEC_MONTHS, setPeriodicityMode hides it here and then shows it again
     * through setSpecMonths.
     */
    private fun setMonthOfYear(month: Int) {
        mRepeat?.also {
            if (it.periodicity == Periodicity.YEARLY) {
                it.monthOfYear = month
                onChange()
                mMonth?.visibility = View.VISIBLE
                val monthString = DateUtils.getMonthsNames()[month - 1]
                val text = String.format(getResString(R.string.info_text_repeat_yearly_in_month), monthString)
                mMonth?.text = Utils.getUnderline(text)
            } else mMonth?.visibility = View.GONE
        }
    }

    /**
     * Only for WEEKLY. Builds an array where only index day is true, e.g. day 2 gives false,
     * false, true, false, false, false, false, and writes the weekly text into the repeat-type
     * line.
     */
    private fun setWeekdays(day: Int) {
        mRepeat?.also {
            if (it.periodicity != Periodicity.WEEKLY)
                return
            val daysOfTheWeek = BooleanArray(7)
            for (i in daysOfTheWeek.indices) {
                daysOfTheWeek[i] = day == i
            }
            it.weekdays = daysOfTheWeek
            onChange()
            mRepeatType?.visibility = View.VISIBLE
            val dayText = getActiveDaysOfWeek(daysOfTheWeek)
            val text = String.format(getResString(R.string.info_text_repeat_weekly_each), dayText)
            mRepeatType?.text = Utils.getUnderline(text)
        }
    }

    /**
     * Null clears the time and hides its line. A new time is shown in the 12- or 24-hour format
     * from settings and then rechecks overlap. A null time skips the overlap check, which is why
     * onMenuClick reports no overlap on its own after removing the time.
     */
    private fun setTime(time: MlTime?) {
        mRepeat?.time = time
        onChange()
        if (time == null) mTime?.visibility = View.GONE
        else {
            mTime?.visibility = View.VISIBLE
            val timeString = time.formatString(settings.isTimeFormat24)
            val text = String.format(getResString(R.string.info_text_schedule_template_at_time), timeString)
            mTime?.text = Utils.getUnderline(text)
            setOverlap()
        }
    }

    /**
     * Unlike the other setters, this does not call onChange: it notifies onStartingChanged and
     * posts both the due template and the repeat template directly, so onTemplateChanged is not
     * called for a new start.
     */
    private fun setStartingDate(date: MlDate) {
        mRepeat?.also { it.startingDate = date }
        mOnChangeListener?.onStartingChanged(startingDate = date)
        var text = getResString(R.string.info_text_repeat_starting)
        text += " ${mRepeat?.startingDate?.formatFullString()}."
        mStartingDate?.text = Utils.getUnderline(text)
        Post.setDueTemplateToAddEditSchedule(DueTemplate(mSchedule))
        Post.setRepeatTemplateToAddEditSchedule(mRepeat)
    }

    /**
     * Every-N periodicities store the interval and show it as the number followed by a comma;
     * other periodicities hide the line and leave the stored interval unchanged.
     */
    private fun setInterval(interval: Int) {
        mRepeat?.also {
            if (it.periodicity == Periodicity.EVERY_N_DAYS ||
                it.periodicity == Periodicity.EVERY_N_MONTHS) {
                it.interval = interval
                mInterval?.visibility = View.VISIBLE
                mInterval?.text = Utils.getUnderline("$interval,")
                onChange()
            } else mInterval?.visibility = View.GONE
        }
    }

    /**
     * Does nothing until the warning view is bound and a schedule is set; then it posts and shows
     * the result of isOverlap.
     */
    private fun setOverlap() {
        if (mOverlap == null || mSchedule == null) return
        changeOverlap(isOverlap)
    }

    /**
     * Each call replaces the click listener of the warning, and a tap on it shows the overlap
     * alert. Visibility follows isVisible, whether the value came from this field or from another
     * one.
     */
    private fun updateOverlapView(isVisible: Boolean) {
        mOverlap?.visibility = if (isVisible) View.VISIBLE else View.GONE
        mOverlap?.setOnClickListener {
            Utils.alert(mContext?.get()!!, R.string.warning_message_overlap)
        }
        // the time line ends with a period only when no overlap warning follows it
        val charSequence = mTime?.text
        // lastChar is compared with '.', and an empty time text counts as not ending in a period.
        val lastChar = charSequence?.lastOrNull() ?: ""
        mTime?.text = Utils.getUnderline(when {
            !isVisible && lastChar != '.' -> "$charSequence."
            isVisible && lastChar == '.' -> charSequence?.subSequence(0, charSequence.length - 1)
            else -> charSequence
        })
    }

    /**
     * Looks up a string resource by a name built from the periodicity's value, then appends a
     * comma for daily, weekly, monthly and yearly, and a colon for the four periodicities that
     * another line completes, e.g. the SPEC_DAYS label ends with ':' before the weekday list.
     */
    private fun getPeriodicityText(periodicity: Periodicity): CharSequence {
        val name = "info.text.repeat.${periodicity.value}"
        val id = Utils.getResId(name, "string")
        return Utils.getUnderline(
            getResString(id) + when (periodicity) {
                Periodicity.DAILY, Periodicity.WEEKLY, Periodicity.MONTHLY, Periodicity.YEARLY ->
                    ","
                Periodicity.SPEC_DAYS, Periodicity.SPEC_MONTHS, Periodicity.EVERY_N_DAYS, Periodicity.EVERY_N_MONTHS ->
                    ":"
            })
    }

    /**
     * Looks up the text for the type by name. WEEKLY_EACH and YEARLY_IN_MONTH use it as a format
     * string filled with the selected days or with the month name for the 1-based month; four
     * types get a trailing comma or colon; the rest keep the text as found.
     */
    private fun getRepeatTypeText(type: RepeatType): CharSequence {
        if (type == RepeatType.NONE) return ""
        val name = "info.text.repeat.${type.value}"
        val id = Utils.getResId(name, "string")
        var string = getResString(id)
        when (type) {
            RepeatType.DAILY_INCLUDE,
            RepeatType.MONTHLY_FIRST_DAY,
            RepeatType.MONTHLY_LAST_DAY -> string += ","

            RepeatType.DAILY_EXCLUDE,
            RepeatType.MONTHLY_SPEC_DAY -> string += ":"

            RepeatType.WEEKLY_EACH -> {
                val days = mRepeat!!.weekdays
                val daysOfWeek = getActiveDaysOfWeek(days)
                string = String.format(string, daysOfWeek)
            }

            RepeatType.YEARLY_IN_MONTH -> {
                val month = mRepeat!!.monthOfYear
                val monthName = DateUtils.getMonthsNames()[month - 1]
                string = String.format(string, monthName)
            }

            else -> {}
        }
        return Utils.getUnderline(string)
    }

    /**
     * Returns the selected day names in display order, joined by commas. Fewer than four selected
     * days use full names, four or more use short names. An empty selection gets today set first,
     * so at least one name is always added and removing the final two characters always strips the
     * last separator.
     */
    private fun getActiveDaysOfWeek(days: BooleanArray): String {
        // weekdays are stored from Sunday; shift them when the week starts on Monday
        val daysOfTheWeek = if (settings.isStartDayOfTheWeekSunday()) {
            days
        } else {
            booleanArrayOf(days[1], days[2], days[3], days[4], days[5], days[6], days[0])
        }
        var isEmpty = true
        for (checked in daysOfTheWeek) {
            if (checked) {
                isEmpty = false
                break
            }
        }
        if (isEmpty) {
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives a
            // Sunday-first index. The chosen array is written in place; when the week starts on
            // Sunday, that array is the caller's own.
            // A Monday-first array moves that index back by one, so Sunday goes last.
            val dayIndex = DateUtils.getCalendar().get(Calendar.DAY_OF_WEEK) - 1
            daysOfTheWeek[if (settings.isStartDayOfTheWeekSunday()) dayIndex else (dayIndex + 6) % 7] = true
        }
        val count = daysOfTheWeek.filter { it }.size
        // many selected days are listed with short names
        val daysOfWeek =
            if (count < 4) {
                DateUtils.getWeekdaysName()
            } else {
                DateUtils.getShortWeekdaysName()
            }
        val builder = StringBuilder()
        for (i in daysOfTheWeek.indices) {
            if (daysOfTheWeek[i]) {
                builder.append(
                    daysOfWeek[i + if (i == -1) 7 else 0])
                builder.append(", ")
            }
        }
        builder.delete(builder.length - 2, builder.length)
        return builder.toString()
    }

    /**
     * Posts the result to the other fields, tagged REPEAT_LOGIC so this field's own subscriber
     * skips it, and updates the local warning line.
     */
    private fun changeOverlap(isOverlap: Boolean) {
        Post.overlap(OverlapEvent.Type.REPEAT_LOGIC, isOverlap)
        updateOverlapView(isOverlap)
    }

    /**
     * Each template edit ends here: the listener receives the template, and the same template is
     * posted to the add/edit schedule.
     */
    private fun onChange() {
        mOnChangeListener?.onTemplateChanged(mRepeat)
        Post.setRepeatTemplateToAddEditSchedule(mRepeat)
    }

    /**
     * Returns this so it can be chained after setData.
     */
    fun setOnChangeListener(onChangeListener: OnChangeListener): RepeatLogicField {
        this.mOnChangeListener = onChangeListener
        return this
    }

    /**
     * Callbacks to the hosting screen for starting-date changes, template edits and reminder
     * toggles; the template passed is null when setData never found a starting date.
     */
    interface OnChangeListener {
        fun onStartingChanged(startingDate: MlDate?)
        fun onTemplateChanged(repeatTemplate: RepeatTemplate?)
        fun onSetReminderType(reminderType: ReminderType)
    }
}
