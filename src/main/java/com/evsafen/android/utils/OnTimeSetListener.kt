package com.evsafen.android.utils

import android.app.TimePickerDialog
import android.widget.TimePicker

import com.evsafen.android.date.MlTime

/**
 * Guards against onTimeSet firing more than once, so onSet runs at most once per listener
 * instance.
 */
abstract class OnTimeSetListener : TimePickerDialog.OnTimeSetListener {
    var called = false
    /**
     * i is the hour and i2 the minute, as passed by TimePickerDialog.
     */
    override fun onTimeSet(timePicker: TimePicker, i: Int, i2: Int) {
        if (called) return
        called = true
        onSet(
            timePicker,
            MlTime(
                i,
                i2
            )
        )
    }

    abstract fun onSet(timePicker: TimePicker, time: MlTime)

    /**
     * No-op by default; subclasses override it to react to cancellation.
     */
    open fun setCancelled(cancelled: Boolean) {}
}
