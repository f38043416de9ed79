/*
 * Converts between a RepeatModel and its four-block text template, time, weekdays, days and
 * months, separated by single spaces.
 */
package com.evsafen.android.models.logics.repeat

import com.evsafen.android.models.logics.repeat.model.DaysModel
import com.evsafen.android.models.logics.repeat.model.MonthsModel
import com.evsafen.android.models.logics.repeat.model.RepeatModel
import com.evsafen.android.models.logics.repeat.model.TimeModel
import com.evsafen.android.models.logics.repeat.model.WeekdaysModel

object RTParser {

    /**
     * Each sub-model writes its own block; the blocks are joined with one space.
     */
    fun toTemplate(model: RepeatModel) =
        with (model) { time.toTemplate() + " " + weekdays.toTemplate() + " " + days.toTemplate() + " " + months.toTemplate() }

    /**
     * Splitting on single spaces means a doubled space yields an empty block and a wrong count,
     * which throws.
     */
    fun toModel(template: String) = template.split(' ').apply {
        if (size != 4) throw IllegalArgumentException("Wrong template. It should contain 4 blocks.")
    }.run {
        // Blocks are read in the same order toTemplate writes them.
        RepeatModel(
            TimeModel.fromTemplate(get(0)),
            WeekdaysModel.fromTemplate(get(1)),
            DaysModel.fromTemplate(get(2)),
            MonthsModel.fromTemplate(get(3))
        )
    }
}
