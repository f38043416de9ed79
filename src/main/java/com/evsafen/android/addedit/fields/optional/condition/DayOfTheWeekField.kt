/*
 * Edits the selected weekdays in allConditions.daysOfTheWeek. A tap on the info text opens a day
 * picker in a coroutine, writes the picked flags back into the week object and publishes a change.
 * Listeners then refresh the field, which shows the names of the checked days joined by the
 * localized "or" word.
 */
package com.evsafen.android.addedit.fields.optional.condition

import android.widget.TextView
import com.evsafen.android.R
import com.evsafen.android.addedit.fields.AllConditions
import com.evsafen.android.date.getFullWeekdaysNames
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.separate
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.utils.Change
import com.evsafen.android.widgets.dialogs.CoroutineDayOfTheWeekPicker

class DayOfTheWeekField(
        private val allConditions: AllConditions,
        private val publisher : Change.Publisher
) : ConditionSettingsField(R.layout.view_day_of_the_week_field) {

    /**
     * Cached on first access, which happens in refresh after root is set.
     */
    val infoText by lazy { bind<TextView>(R.id.infoTextView)}
    val dayOfTheWeek get() = allConditions.daysOfTheWeek

    override fun initClickListeners() {
        infoText?.setOnClickCoroutine {
            // The week object is read before the suspending pick, so the result goes into the
            // object that was current when the tap happened.
            val week = dayOfTheWeek
            val current = dayOfTheWeek.toBooleanList()

            val picked = pickDays(current)

            // On cancel, pickDays returns the current flags, so this writes unchanged values and
            // the change is still published.
            week.updateWithBooleanList(picked)

            publisher.changeHappened()
        }
    }

    suspend fun pickDays(
            current : List<Boolean>
    ) : List<Boolean> { val context = context ?: return current

        val picker = CoroutineDayOfTheWeekPicker(context)

        return when (val result = picker.pick(current)) {
            is CoroutineDayOfTheWeekPicker.Result.Cancel -> current
            is CoroutineDayOfTheWeekPicker.Result.Success -> result.checkedDays
        }
    }

    override fun refresh() {
        infoText?.apply {
            // Names and flags are paired by position. For example, if only the flags at index 0
            // and 2 are true, the text is name0, then the "or" word with spaces around it, then
            // name2.
            text = getFullWeekdaysNames()
                    .zip(dayOfTheWeek.toBooleanList())
                    .filter { it.second }
                    .map { it.first }
                    .separate(" ${getResString(R.string.info_text_or)} ")
        }
    }
}
