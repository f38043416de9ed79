/*
 * Shows a multi-choice list of the seven weekdays and suspends until the user confirms or cancels.
 * pick reads the start day from the injected settings and rotates both the weekday names and the
 * caller's flags so the list begins at that day. The dialog then flips flags in a shared
 * BooleanArray, and on OK that array is passed through shiftToSundayStartDay before being returned
 * as Success. The Cancel button, a back press or an outside tap returns Cancel. Both shift helpers
 * reject lists whose size is not seven.
 */
package com.evsafen.android.widgets.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.evsafen.android.R
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.getFullWeekdaysNames
import com.evsafen.android.utils.IMainSettings
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.koin.core.KoinComponent
import org.koin.core.inject

class CoroutineDayOfTheWeekPicker(private val context: Context) : KoinComponent {

    /**
     * Koin's inject() resolves lazily, so the settings are first looked up when pick reads
     * startDay.
     */
    val settings: IMainSettings by inject()


    sealed class Result {
        object Cancel : Result()
        // Construction throws IllegalArgumentException unless there are exactly seven flags.
        data class Success(val checkedDays: List<Boolean>) : Result() {
            init {
                require(checkedDays.size == 7)
            }
        }
    }

    /**
     * checkedDays must hold seven entries; otherwise shiftToStartDay throws inside the block
     * before any dialog is shown, and the exception reaches the caller.
     */
    suspend fun pick(checkedDays: List<Boolean>) =
            suspendCoroutine<Result> { continuation ->
                val startDay = settings.startDay

                val titles = shiftToStartDay(getFullWeekdaysNames(), startDay).toTypedArray()

                // This array is shared by the dialog and the listeners: the multi-choice listener
                // writes into it by row index, and the OK listener reads it. Its positions
                // therefore stay in displayed start-day order until the conversion at OK.
                val checked = shiftToStartDay(checkedDays, startDay).toBooleanArray()

                AlertDialog
                        .Builder(context)
                        .setTitle(R.string.info_title_context_day_of_the_weeks_alert)
                        .setMultiChoiceItems(titles, checked, object : DialogInterface.OnMultiChoiceClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, which: Int, isChecked: Boolean) {
                                checked[which] = isChecked
                            }
                        })

                        .setPositiveButton(R.string.info_action_ok, object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                                // The framework's AlertDialog closes itself after a button click,
                                // so no dismiss call is needed here. The Success init check holds
                                // because shiftToSundayStartDay returns seven entries for a
                                // seven-entry input.
                                continuation.resume(Result.Success(shiftToSundayStartDay(checked.toList(), startDay)))
                            }
                        })

                        .setNegativeButton(R.string.info_action_cancel, object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                                continuation.resume(Result.Cancel)
                            }
                        })
                        .setOnCancelListener(object : DialogInterface.OnCancelListener {
                            override fun onCancel(dialogInterface: DialogInterface) {
                                continuation.resume(Result.Cancel)
                            }
                        })
                        .show()
                // The shown dialog is not kept; only the listeners refer to it.
                Unit
            }


    // Reorders a Sunday-first week list so that it begins at the given start day.
    fun <T> shiftToStartDay(list: List<T>, week: MlDate.DayOfWeek): List<T> {
        // Rejecting a wrong size up front makes a short or long list fail with this message rather
        // than an index error or a silently truncated week.
        if (list.size != 7) {
            throw IllegalArgumentException("Size should be 7 (for every day of the week)")
        }
        // Each day is read through index0, so the result follows the enum's indices rather than
        // assumed positions.
        val s = list[MlDate.DayOfWeek.SUNDAY.index0]
        val m = list[MlDate.DayOfWeek.MONDAY.index0]
        val tu = list[MlDate.DayOfWeek.TUESDAY.index0]
        val w = list[MlDate.DayOfWeek.WEDNESDAY.index0]
        val th = list[MlDate.DayOfWeek.THURSDAY.index0]
        val f = list[MlDate.DayOfWeek.FRIDAY.index0]
        val sa = list[MlDate.DayOfWeek.SATURDAY.index0]

        // Each branch rotates the week so it begins at the start day without dropping or repeating
        // any entry. For example, TUESDAY turns [s, m, tu, w, th, f, sa] into [tu, w, th, f, sa,
        // s, m].
        when (week) {
            MlDate.DayOfWeek.SUNDAY -> {
                return listOf(s, m, tu, w, th, f, sa)
            }
            MlDate.DayOfWeek.MONDAY -> {
                return listOf(m, tu, w, th, f, sa, s)
            }
            MlDate.DayOfWeek.TUESDAY -> {
                return listOf(tu, w, th, f, sa, s, m)
            }
            MlDate.DayOfWeek.WEDNESDAY -> {
                return listOf(w, th, f, sa, s, m, tu)
            }
            MlDate.DayOfWeek.THURSDAY -> {
                return listOf(th, f, sa, s, m, tu, w)
            }
            MlDate.DayOfWeek.FRIDAY -> {
                return listOf(f, sa, s, m, tu, w, th)
            }
            MlDate.DayOfWeek.SATURDAY -> {
                return listOf(sa, s, m, tu, w, th, f)
            }
        }
    }

    // Turns a Monday-first list back into Sunday-first order; other start days are returned unchanged.
    fun <T> shiftToSundayStartDay(list: List<T>, week: MlDate.DayOfWeek): List<T> {
        if (list.size != 7) {
            throw IllegalArgumentException("Size should be 7 (for every day of the week)")
        }
        // The size check above runs for every start day, including those whose list is returned
        // unchanged, so bad input fails the same way in all cases.
        when (week) {
            MlDate.DayOfWeek.MONDAY -> {
                return listOf(list[MlDate.DayOfWeek.SATURDAY.index0],
                        list[MlDate.DayOfWeek.SUNDAY.index0],
                        list[MlDate.DayOfWeek.MONDAY.index0],
                        list[MlDate.DayOfWeek.TUESDAY.index0],
                        list[MlDate.DayOfWeek.WEDNESDAY.index0],
                        list[MlDate.DayOfWeek.THURSDAY.index0],
                        list[MlDate.DayOfWeek.FRIDAY.index0])
            }
            else -> return list
        }
    }
}
