/*
 * Adapts TimePickerDialog callbacks into one MlTime delivered to onSet. Once the called flag is
 * set, later onTimeSet calls are ignored, and nothing here resets it.
 */
package com.evsafen.android.utils

import android.app.TimePickerDialog
import android.widget.TimePicker

import com.evsafen.android.date.MlTime

abstract class OnTimeSetListener : TimePickerDialog.OnTimeSetListener {
    var called = false
    /**
     * hourOfDay and minute are passed as TimePickerDialog gives them.
     */
    override fun onTimeSet(timePicker: TimePicker, hourOfDay: Int, minute: Int) {
        if (called) return
        called = true
        onSet(
            timePicker,
            MlTime(
                hourOfDay,
                minute
            )
        )
    }

    abstract fun onSet(timePicker: TimePicker, time: MlTime)

    /**
     * Does nothing by default, and subclasses may override it.
     */
    open fun setCancelled(cancelled: Boolean) {}
}
