package com.evsafen.android.models.logics.repeat

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlTime
import com.evsafen.android.models.logics.repeat.model.Mode
import com.evsafen.android.models.logics.repeat.model.RepeatModel
import com.evsafen.android.models.logics.repeat.model.TimeModel
import com.evsafen.android.models.logics.repeat.model.WeekdaysModel

/**
 * Responsible for work with the app's own repeat format, called as "template".
 * Template is string with following format: "time weekdays days months",
 * where each part is template itself, responding for its own data.
 * Details check in model files.
 *
 * @property template string in the special repeat format.
 * @property startingDate required if a user provide 'every n days (weekdays)' mode.
 */
class RepeatTemplate(
    val template: String,
    var startingDate: MlDate
) {

    /**
     * Parsed once at construction. A malformed template throws here, and later setters change only
     * this model, not template.
     */
    val mModel = RTParser.toModel(template)

    /**
     * Rebuilt from the model on every read, so it reflects setter changes and may differ from
     * template.
     */
    val regular get() = RTParser.toTemplate(mModel)
    override fun toString() = regular

    var mode
        get() = mModel.mode
        set(value) { mModel.mode = value }
    var time: MlTime?
        get() = mModel.time.time
        set(time) {
            // A null time resets the block to a default TimeModel instead of storing a SET state.
            mModel.time = time?.run { TimeModel(TimeModel.State.SET, hour, minute) } ?: TimeModel()
        }
    var weekdays
        get() = mModel.weekdays.array
        set(value) { mModel.weekdays = WeekdaysModel.fromBooleanArray(mModel.weekdays.state, value) }
    var dayOfMonth
        get() = mModel.days.day
        set(value) { mModel.days = mModel.days.copy(day = value) }
    var monthOfYear
        get() = mModel.months.month
        set(value) { mModel.months = mModel.months.copy(month = value) }
    var specMonths
        get() = mModel.months.specMonths
        set(value) { mModel.months = mModel.months.copy(specMonths = value) }
    /**
     * Regardless of getting an offset of days interval (every N days),
     * or an offset of months interval (every N months), we should set this value.
     * It depends on the current mode: [Mode.EVERY_N_DAYS] uses the days interval,
     * any other mode uses the months interval.
     */
    var interval
        get() = when (mode) {
            // Which stored interval is read depends on mode at call time. Setting mode after
            // interval leaves the value in the other block.
            Mode.EVERY_N_DAYS -> mModel.days.interval
            else -> mModel.months.interval
        }
        set(value) { when(mode) {
            // Set mode before interval, otherwise this copies into the block for the previous
            // mode.
            Mode.EVERY_N_DAYS -> mModel.days = mModel.days.copy(interval = value)
            else -> mModel.months = mModel.months.copy(interval = value)
        }}

    // Delegated to the current Mode
    val periodicity get() = mModel.mode.periodicity
    val repeatType get() = mModel.mode.repeatType
    val safeOffset get() = mModel.mode.safeOffset

    /**
     * startingDate is passed on every check, so changing it afterwards changes which dates match.
     */
    fun checkDate(date: MlDate) = mModel.checkDate(date, startingDate)

    // Info texts
    val defaultTemplate get() = RTInfoText.daysInfo(mModel)
    val recurringInfo get() = RTInfoText.recurringInfo(mModel, startingDate)
    val recurringTime get() = RTInfoText.recurringTime(mModel.time)
}
