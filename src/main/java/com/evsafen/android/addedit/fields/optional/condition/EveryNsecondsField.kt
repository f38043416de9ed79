/*
 * Edits the interval in seconds of allConditions.everyN. A tap on the info text opens a picker in
 * a coroutine, assigns the picked value, or keeps the current one on cancel, and publishes a
 * change. refresh shows the seconds as a plain number.
 */
package com.evsafen.android.addedit.fields.optional.condition

import android.widget.TextView
import com.evsafen.android.R
import com.evsafen.android.addedit.fields.AllConditions
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.utils.Change
import com.evsafen.android.widgets.dialogs.CoroutineIntValuePicker

class EveryNsecondsField(
        private val allConditions: AllConditions,
        private val publisher : Change.Publisher
) : ConditionSettingsField(R.layout.view_every_n_field) {

    val infoText by lazy { bind<TextView>(R.id.infoTextView) }
    val everyN get() = allConditions.everyN

    override fun initClickListeners() {
        infoText?.setOnClickCoroutine {
            // The condition is read before the suspending pick, so the value is written into that
            // same object.
            val condition = everyN
            val currentSeconds = everyN.seconds

            val pickedSeconds = pickSeconds(currentSeconds)

            condition.seconds = pickedSeconds

            // Published even when the picker was cancelled and nothing changed.
            publisher.changeHappened()
        }
    }

    /**
     * With no context, no picker opens and the current value is kept.
     */
    suspend fun pickSeconds(current: Int): Int { val context = context ?: return current
        val picker = CoroutineIntValuePicker(context)

        // Only 5, 15 and 30 are offered, but a current value outside these is still kept if the
        // picker is cancelled.
        return picker.pick(listOf(5, 15, 30))
                .let { result -> when (result) {
                    is CoroutineIntValuePicker.Result.Success -> result.value
                    is CoroutineIntValuePicker.Result.Cancel -> current
                } }
    }

    override fun refresh() {
        infoText?.apply {
            // The number is shown with no unit; for example, 15 becomes "15".
            text = everyN.seconds.toString()
        }
    }

    companion object
}
