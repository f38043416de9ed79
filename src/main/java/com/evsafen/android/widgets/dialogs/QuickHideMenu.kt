/*
 * Shows a dialog of quick choices for when a hidden item should come back, and reports the choice
 * through the listener. The caller must set currentDate, currentTime and listener before the view
 * is built. todayFlag decides which rows are shown. Tapping a visible row runs its action and then
 * dismisses the dialog. The pick-time and pick-date rows open platform pickers whose callbacks
 * report to the same listener. Cancelling the dialog or a picker calls listener.onCancel.
 */
package com.evsafen.android.widgets.dialogs

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.TimePicker
import androidx.annotation.StringRes

import com.evsafen.android.R
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDate.Month
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.date.MlTime
import com.evsafen.android.date.formatFullString
import com.evsafen.android.date.formatString
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.sections.TasksSection
import com.evsafen.android.sections.TasksSection.TodayMode
import com.evsafen.android.utils.DialogUtils
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.OnTimeSetListener

import org.koin.core.KoinComponent
import org.koin.core.inject

class QuickHideMenu : BlockDialogFragment(), KoinComponent {

    val settings: IMainSettings by inject()

    /**
     * Both are lateinit, so reading them before they are assigned (in onCreateView or a click)
     * throws UninitializedPropertyAccessException.
     */
    lateinit var currentDate: MlDate
    lateinit var currentTime: MlTime

    /**
     * Built fresh on each read, so it always reflects the current values of both fields.
     */
    val currentDateTime: MlDateTime
        get() = MlDateTime(currentDate, currentTime)

    /**
     * When this is null, none of the mode comparisons match. Every row stays visible, Move gets
     * the move-to-today label and the separator is shown.
     */
    var todayFlag: TasksSection.TodayMode? = null
    lateinit var listener: SetDateTimeListener

    /**
     * The listener is told first, then the superclass handles the cancellation.
     */
    override fun onCancel(dialog: DialogInterface) {
        listener.onCancel()
        super.onCancel(dialog)
    }

    @SuppressLint("ShouldUseStaticImport")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_quick_start_menu, container, false)
        dialog?.setTitle(R.string.info_title_hide_until)

        val textQuickMenuLaterToday0: TextView = view.findViewById(R.id.text_quick_menu_later_today_0)
        val textQuickMenuLaterToday1: TextView = view.findViewById(R.id.text_quick_menu_later_today_1)
        val textQuickMenuLaterToday3: TextView = view.findViewById(R.id.text_quick_menu_later_today_3)
        val textQuickMenuAfternoon: TextView = view.findViewById(R.id.text_quick_menu_afternoon)
        val textQuickMenuEvening: TextView = view.findViewById(R.id.text_quick_menu_evening)
        val textQuickMenuTomorrow: TextView = view.findViewById(R.id.text_quick_menu_tomorrow)
        val textQuickMenuAftermorrow: TextView = view.findViewById(R.id.text_quick_menu_aftermorrow)
        val textQuickMenuAfterAftermorrow: TextView = view.findViewById(R.id.text_quick_menu_after_aftermorrow)
        val textQuickMenuPickTime: TextView = view.findViewById(R.id.text_quick_menu_pick_time)
        val textQuickMenuPickDate: TextView = view.findViewById(R.id.text_quick_menu_pick_date)
        val textQuickMenuMove: TextView = view.findViewById(R.id.text_quick_menu_move)
        val viewSeparator: View = view.findViewById(R.id.view_separator)

        // Later today 30 min
        configure(textQuickMenuLaterToday0, todayFlag == TodayMode.OFF, R.string.info_text_later_today_30_min) {
            // The offset is applied first, then rounded with a 5-minute step; for example, 10:07
            // becomes 10:37 before rounding. The one- and two-hour rows below use a 15-minute step
            // instead.
            val dateTime = currentDateTime.shiftMinute(30).roundToMinutes(5)
            listener.onSet(dateTime.mlDate, dateTime.mlTime)
        }
        // Later today 1 hour
        configure(textQuickMenuLaterToday1, todayFlag == TodayMode.OFF, R.string.info_text_one_hour) {
            val dateTime = currentDateTime.shiftHour(1).roundToMinutes(15)
            listener.onSet(dateTime.mlDate, dateTime.mlTime)
        }
        // Later today 2 hours
        configure(textQuickMenuLaterToday3, todayFlag == TodayMode.OFF, R.string.info_text_two_hours) {
            val dateTime = currentDateTime.shiftHour(2).roundToMinutes(15)
            listener.onSet(dateTime.mlDate, dateTime.mlTime)
        }
        // This afternoon
        val noon = MlTime(12, 0)
        // Hidden in OFF mode, or in NOW/LATER mode once the current time is strictly past noon. At
        // 13:00 in NOW mode the row is hidden; at 11:00 it is shown. The label is the formatted
        // time, so the String overload of configure is used.
        configure(textQuickMenuAfternoon, ((todayFlag == TodayMode.NOW || todayFlag == TodayMode.LATER)
                && currentTime > noon) || todayFlag == TodayMode.OFF,
                noon.formatString(settings.isTimeFormat24)) { listener.onSet(currentDate, noon) }
        // This evening
        val evening = MlTime(18, 0)
        configure(textQuickMenuEvening, ((todayFlag == TodayMode.NOW || todayFlag == TodayMode.LATER)
                && currentTime > evening) || todayFlag == TodayMode.OFF,
                evening.formatString(settings.isTimeFormat24)) { listener.onSet(currentDate, evening) }
        // Pick time
        configure(textQuickMenuPickTime, todayFlag == TodayMode.OFF, R.string.info_action_pick_time) {
            // The picker opens at currentTime. Its result arrives in onTimeSet, which pairs it
            // with currentDate.
            DialogUtils.showTimePicker(activity, onTimeSet, currentTime)
        }
        // Tomorrow
        val tomorrow = currentDate.shiftDay(1)
        // Never hidden, and passes a null time so that only the date is chosen.
        configure(textQuickMenuTomorrow, false, tomorrow.formatFullString()) { listener.onSet(tomorrow, null) }
        // Aftermorrow
        val aftermorrow = currentDate.shiftDay(2)
        configure(textQuickMenuAftermorrow, false, aftermorrow.formatFullString()) { listener.onSet(aftermorrow, null) }
        // After Aftermorrow
        val afterAftermorrow = currentDate.shiftDay(3)
        configure(textQuickMenuAfterAftermorrow, false, afterAftermorrow.formatFullString()) { listener.onSet(afterAftermorrow, null) }
        // Pick date
        configure(textQuickMenuPickDate, false, R.string.info_action_pick_date) {
            // A chosen date goes to onDateSet and a cancel goes to onCancel; both report to
            // listener.
            DialogUtils.showDatePicker(activity, onDateSet, onCancel, null, currentDate)
        }
        // Move
        configure(textQuickMenuMove, todayFlag == TodayMode.NOW, if (todayFlag == TodayMode.LATER)
            R.string.info_text_move else R.string.info_text_move_to_today) { listener.onSet(null, null) }
        // Separator
        viewSeparator.visibility = if (todayFlag == TodayMode.NOW) View.GONE else View.VISIBLE
        return view
    }

    /**
     * Resolves the resource with getResString and delegates to the String overload.
     */
    fun configure(view: TextView, hide: Boolean, @StringRes stringRes: Int, onClick: () -> Unit) {
        configure(view, hide, getResString(stringRes), onClick)
    }

    /**
     * Hidden rows get no text or click handler. On a visible row, the action runs before dismiss,
     * so the listener gets its result before the dialog closes.
     */
    fun configure(view: TextView, hide: Boolean, text: String, onClick: () -> Unit) {
        if (hide) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = text
            view.setOnClickCoroutine { onClick(); dismiss() }
        }
    }

    /**
     * Forwards the picked time together with currentDate.
     */
    private val onTimeSet = object : OnTimeSetListener() {
        override fun onSet(timePicker: TimePicker, time: MlTime) {
            listener.onSet(currentDate, time)
        }

        // Calls listener.onCancel whatever value cancelled holds, then passes the flag on to the
        // superclass.
        override fun setCancelled(cancelled: Boolean) {
            listener.onCancel()
            super.setCancelled(cancelled)
        }
    }

    /**
     * The platform supplies a zero-based month, which Month.fromIndex0 converts. MlDate takes day,
     * month, year in that order, and the time is sent as null.
     */
    private val onDateSet = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
        listener.onSet(MlDate(dayOfMonth, Month.fromIndex0(monthOfYear), year), null)
    }

    private val onCancel = DialogInterface.OnCancelListener { listener.onCancel() }

    /**
     * A null time from onSet means only a date was chosen; null for both comes from the Move row.
     */
    interface SetDateTimeListener {
        fun onCancel()
        fun onSet(date: MlDate?, time: MlTime?)
    }

    companion object {

    }


}
