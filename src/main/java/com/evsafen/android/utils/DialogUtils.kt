package com.evsafen.android.utils

import android.app.DatePickerDialog
import android.app.FragmentManager
import android.content.Context
import android.content.DialogInterface

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlTime
import com.evsafen.android.sections.TasksSection
import com.evsafen.android.widgets.dialogs.BlockTimePickerDialog
import com.evsafen.android.widgets.dialogs.BlockedDatePickerDialog
import com.evsafen.android.widgets.dialogs.DateOffsetMenu
import com.evsafen.android.widgets.dialogs.QuickHideMenu
import com.evsafen.android.widgets.dialogs.RepeatLogicMainMenu

import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Keeps one dialog of a kind and one swipe active at a time: a dialog class stays blocked while
 * one of its kind is shown, and the list neither swipes nor scrolls during a swipe.
 */
object DialogUtils : KoinComponent {

    private val settings: IMainSettings by lazy { get<IMainSettings>() }

    private val blockedDialogs = mutableSetOf<Class<*>>()
    private var swipeBlocked = false

    @JvmStatic
    @Synchronized
    fun isDialogBlocked(key: Class<*>): Boolean = key in blockedDialogs

    @JvmStatic
    @Synchronized
    fun blockDialog(key: Class<*>, blocked: Boolean) {
        if (blocked) blockedDialogs.add(key) else blockedDialogs.remove(key)
    }

    @JvmStatic
    fun blockSwipe(blocked: Boolean) {
        swipeBlocked = blocked
    }

    @JvmStatic
    fun isSwipeBlocked(): Boolean = swipeBlocked

    @JvmStatic
    fun isScrollBlocked(): Boolean = swipeBlocked

    @JvmStatic
    @Synchronized
    fun clearBlockState() {
        blockedDialogs.clear()
        swipeBlocked = false
    }

    /**
     * Cancelling the picker tells the listener through setCancelled.
     */
    @JvmStatic
    fun showTimePicker(context: Context?, listener: OnTimeSetListener, time: MlTime) {
        context ?: return
        BlockTimePickerDialog(context, listener, time.hour, time.minute, settings.isTimeFormat24).apply {
            setOnCancelListener { listener.setCancelled(true) }
        }.show()
    }

    @JvmStatic
    fun showDatePicker(context: Context?,
                       listener: DatePickerDialog.OnDateSetListener,
                       onCancel: DialogInterface.OnCancelListener?,
                       onDismiss: DialogInterface.OnDismissListener?,
                       date: MlDate) =
            showDatePicker(context, listener, onCancel, onDismiss, date.year, date.month.index0, date.day)

    /**
     * month0 is zero-based, as DatePickerDialog takes it.
     */
    @JvmStatic
    fun showDatePicker(context: Context?,
                       listener: DatePickerDialog.OnDateSetListener,
                       onCancel: DialogInterface.OnCancelListener?,
                       onDismiss: DialogInterface.OnDismissListener?,
                       year: Int, month0: Int, day: Int) {
        context ?: return
        BlockedDatePickerDialog(context, listener, year, month0, day).apply {
            setOnCancelListener(onCancel)
            setOnDismissListener(onDismiss)
        }.show()
    }

    /**
     * The quick "hide until" menu, its choices relative to date and time.
     */
    @JvmStatic
    fun showMenuDialog(date: MlDate, time: MlTime, todayMode: TasksSection.TodayMode?,
                       listener: QuickHideMenu.SetDateTimeListener, fragmentManager: FragmentManager) {
        QuickHideMenu().apply {
            currentDate = date
            currentTime = time
            todayFlag = todayMode
            this.listener = listener
        }.show(fragmentManager, QuickHideMenu::class.java.simpleName)
    }

    @JvmStatic
    fun showDateOffsetMenuDialog(listener: DateOffsetMenu.HideUntilDueDateListener, fragmentManager: FragmentManager) {
        DateOffsetMenu().apply { setListener(listener) }
                .show(fragmentManager, DateOffsetMenu::class.java.simpleName)
    }

    @JvmStatic
    fun showRepeatLogicMainMenuDialog(listener: RepeatLogicMainMenu.RepeatLogicListener, fragmentManager: FragmentManager) {
        RepeatLogicMainMenu().apply { setListener(listener) }
                .show(fragmentManager, RepeatLogicMainMenu::class.java.simpleName)
    }
}
