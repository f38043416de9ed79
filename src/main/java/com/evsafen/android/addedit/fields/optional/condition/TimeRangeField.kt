/*
 * Lets the user edit the start and end of the time-range condition kept in the shared conditions
 * object. A tap on either label starts a coroutine that suspends on a time picker, writes the
 * chosen time back into the range and then notifies the publisher. refresh redraws both labels in
 * the user's 12- or 24-hour format.
 */
package com.evsafen.android.addedit.fields.optional.condition

import android.widget.TextView
import com.evsafen.android.R
import com.evsafen.android.addedit.fields.AllConditions
import com.evsafen.android.date.MlTime
import com.evsafen.android.date.formatString
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.models.logics.Condition
import com.evsafen.android.utils.Change
import com.evsafen.android.widgets.dialogs.CoroutineTimePicker

class TimeRangeField(val allConditions: AllConditions, val publisher: Change.Publisher)
    : ConditionSettingsField(R.layout.view_time_range_field) {

    val from by lazy { bind<TextView>(R.id.from) }
    val to by lazy { bind<TextView>(R.id.to) }

    /**
     * Read through on every access, so each edit lands on whatever range the shared conditions
     * object holds at that moment.
     */
    val timeRange: Condition.TimeRange
        get() = allConditions.timeRange

    override fun initClickListeners() {
        from?.setOnClickCoroutine {
            timeRange.from = pickTime(timeRange.from)
            publisher.changeHappened()
        }
        to?.setOnClickCoroutine {
            timeRange.to = pickTime(timeRange.to)
            publisher.changeHappened()
        }
    }

    suspend fun pickTime(time: MlTime): MlTime {
        // Returns the unchanged time when the field has no context or the picker is cancelled, so
        // the assignment in the click handler keeps the old value, though the change is still
        // published.
        val c = context ?: return time
        return when (val t = CoroutineTimePicker(c).pick(time)) {
            is CoroutineTimePicker.Result.Cancel -> time
            is CoroutineTimePicker.Result.Success -> t.time
        }
    }

    override fun refresh() {
        from?.text = timeRange.from.formatString(settings.isTimeFormat24)
        to?.text = timeRange.to.formatString(settings.isTimeFormat24)
    }
}
