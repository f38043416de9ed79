/*
 * Builds the human-readable summary of a repeat schedule from a RepeatModel, filling localized
 * string-resource templates with String.format under the default locale. daysInfo picks one
 * template helper per Mode, and recurringInfo appends the optional time and start date to that
 * text. Weekday and month names come from DateFormatSymbols for the default locale, looked up by
 * numeric string keys. Two injected settings steer the output: whether the week starts on Sunday
 * sets the order of listed weekdays, and the 24-hour flag sets how a time is formatted.
 */
package com.evsafen.android.models.logics.repeat

import com.evsafen.android.R
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.formatFullString
import com.evsafen.android.date.formatString
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.logics.repeat.model.DaysModel
import com.evsafen.android.models.logics.repeat.model.Mode
import com.evsafen.android.models.logics.repeat.model.MonthsModel
import com.evsafen.android.models.logics.repeat.model.RepeatModel
import com.evsafen.android.models.logics.repeat.model.TimeModel
import com.evsafen.android.models.logics.repeat.model.WeekdaysModel
import com.evsafen.android.utils.IMainSettings
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.text.DateFormatSymbols
import java.util.Locale

/**
 * A Koin component, so settings is resolved lazily from the Koin container the first time it is
 * read.
 */
object RTInfoText : KoinComponent {

    /**
     * Read by getInfoText for weekday order and by recurringTime for the 24-hour flag.
     */
    val settings: IMainSettings by inject()

    /**
     * Maps each Mode to its helper and passes only the sub-models that helper reads, so for
     * example EVERY_N_DAYS reads only days.interval.
     */
    fun daysInfo(model: RepeatModel): String {
        return when (model.mode) {
            Mode.DAILY_ALL_DAY               -> dailyAllDayInfo()
            Mode.DAILY_EXCLUDE               -> dailyExcludeInfo(model.weekdays)
            Mode.WEEKLY_EACH_WEEKDAY         -> weeklyEachInfo(model.weekdays)
            Mode.MONTHLY_FIRST_DAY           -> monthlyFirstDayInfo()
            Mode.MONTHLY_SPECIFIC_DAY        -> monthlySpecificDayInfo(model.days)
            Mode.MONTHLY_LAST_DAY            -> monthlyLastDayInfo()
            Mode.YEARLY_FIRST_DAY            -> yearlyFirstDayInfo(model.months)
            Mode.YEARLY_SPECIFIC_DAY         -> yearlySpecificDayInfo(model.days, model.months)
            Mode.YEARLY_LAST_DAY             -> yearlyLastDayInfo(model.months)
            Mode.EVERY_N_DAYS                -> everyNDaysInfo(model.days)
            Mode.EVERY_N_MONTHS_FIRST_DAY    -> everyNMonthsFirstDayInfo(model.months)
            Mode.EVERY_N_MONTHS_SPECIFIC_DAY -> everyNMonthsSpecificDayInfo(model.days, model.months)
            Mode.EVERY_N_MONTHS_LAST_DAY     -> everyNMonthsLastDayInfo(model.months)
            Mode.SPECIFIC_DAYS_OF_THE_WEEK   -> specificDayOfTheWeekInfo(model.weekdays)
            Mode.SPECIFIC_MONTHS_FIRST_DAY   -> specificMonthsFirstDay(model.months)
            Mode.SPECIFIC_MONTHS_SPECIFIC_DAY-> specificMonthsSpecificDay(model.days, model.months)
            Mode.SPECIFIC_MONTHS_LAST_DAY    -> specificMonthsLastDay(model.months)
        }
    }

    fun dailyAllDayInfo(): String = R.string.info_text_schedule_template_all_days.getResString()

    /**
     * The selected weekday names, already joined by getInfoText, fill the template's single
     * argument.
     */
    fun dailyExcludeInfo(model: WeekdaysModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_excluding_weekday.getResString(), getInfoText(model))

    fun weeklyEachInfo(model: WeekdaysModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_each_weekday.getResString(), getInfoText(model))

    fun monthlyFirstDayInfo(): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_monthly_string.getResString(), R.string.info_text_schedule_template_first_day_of_the_month.getResString())

    /**
     * Nested formatting: the inner template turns days.day into a day-of-month phrase, which then
     * fills the monthly template.
     */
    fun monthlySpecificDayInfo(model: DaysModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_monthly_string.getResString(),
            String.format(Locale.getDefault(), R.string.info_text_schedule_template_day_of_the_month.getResString(), model.day))

    fun monthlyLastDayInfo(): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_monthly_string.getResString(), R.string.info_text_schedule_template_last_day_of_the_month.getResString())

    /**
     * The month number is converted to a string key for monthOfTheYear, so month 3 gives the
     * default locale's third month name; a number outside 1 to 12 finds no key and passes null
     * into the template.
     */
    fun yearlyFirstDayInfo(model: MonthsModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_on_the_month_string.getResString(),
            monthOfTheYear[model.month.toString()], R.string.info_text_schedule_template_first_day_of_the_month.getResString())

    fun yearlySpecificDayInfo(days: DaysModel, months: MonthsModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_on_the_month_string.getResString(),
            monthOfTheYear[months.month.toString()],
            String.format(Locale.getDefault(), R.string.info_text_schedule_template_day_of_the_month.getResString(), days.day))

    fun yearlyLastDayInfo(model: MonthsModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_on_the_month_string.getResString(),
            monthOfTheYear[model.month.toString()], R.string.info_text_schedule_template_last_day_of_the_month.getResString())

    /**
     * Only the interval is used here, so an interval of 3 fills the every-n-days template with 3.
     */
    fun everyNDaysInfo(model: DaysModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_every_n_days.getResString(), model.interval)

    /**
     * The every-n-months helpers share one template whose arguments are the interval and a day
     * phrase (first, specific or last).
     */
    fun everyNMonthsFirstDayInfo(model: MonthsModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_every_n_months_string.getResString(),
            model.interval, R.string.info_text_schedule_template_first_day_of_the_month.getResString())

    fun everyNMonthsSpecificDayInfo(days: DaysModel, months: MonthsModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_every_n_months_string.getResString(),
            months.interval,
            String.format(Locale.getDefault(), R.string.info_text_schedule_template_day_of_the_month.getResString(), days.day))

    fun everyNMonthsLastDayInfo(model: MonthsModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_every_n_months_string.getResString(),
            model.interval, R.string.info_text_schedule_template_last_day_of_the_month.getResString())

    fun specificDayOfTheWeekInfo(model: WeekdaysModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_specific_days_of_week.getResString(), getInfoText(model))

    /**
     * The specific-months helpers list the selected month names from getInfoText(MonthsModel)
     * first, then the day phrase.
     */
    fun specificMonthsFirstDay(model: MonthsModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_in_specific_months_string.getResString(),
            getInfoText(model), R.string.info_text_schedule_template_first_day_of_the_month.getResString())

    fun specificMonthsSpecificDay(days: DaysModel, months: MonthsModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_in_specific_months_string.getResString(),
            getInfoText(months),
            String.format(Locale.getDefault(), R.string.info_text_schedule_template_day_of_the_month.getResString(), days.day))

    fun specificMonthsLastDay(model: MonthsModel): String = String.format(Locale.getDefault(), R.string.info_text_schedule_template_in_specific_months_string.getResString(),
            getInfoText(model), R.string.info_text_schedule_template_last_day_of_the_month.getResString())

    /**
     * The day text is always present; the time and start-date parts stay empty unless the time is
     * set or a date is given.
     */
    fun recurringInfo(model: RepeatModel, date: MlDate?): String {
        val daysInfo = daysInfo(model)
        var timeInfo = ""
        if (model.time.isSet()) {
            // model.time.toTemplate() supplies the text placed into the "at" template.
            timeInfo = String.format(Locale.getDefault(), R.string.info_text_schedule_template_at_string.getResString(), model.time.toTemplate())
        }
        var dateInfo = ""
        if (date != null) {
            dateInfo = String.format(Locale.getDefault(), R.string.info_text_schedule_template_starting_date.getResString(), date.formatFullString())
        }
        // The parts are joined in a fixed order: days, then time, then a comma and space, then the
        // start date.
        return "$daysInfo$timeInfo, $dateInfo"
    }

    /**
     * Returns an empty string when the time model is not set or its time is null; otherwise the
     * time is formatted as 24-hour or 12-hour according to settings.isTimeFormat24.
     */
    fun recurringTime(timeModel: TimeModel): String {
        var timeInfo = ""
        if (timeModel.isSet()) {
            timeInfo = timeModel.time?.formatString(settings.isTimeFormat24) ?: ""
        }
        return timeInfo
    }

    /**
     * Joins the selected weekday names in display order; for example, with the week not starting
     * on Sunday, items converting to 1, 2 and 3 become 2, 3, 1 and name Monday, Tuesday, Sunday in
     * an English locale.
     */
    fun getInfoText(model: WeekdaysModel): String {
        // Unless the week starts on Sunday, the first day is moved to the end
        val firstDay = (if (settings.isStartDayOfTheWeekSunday()) model.list else {
            model.list.moveFirstItemToTheEnd()
        }).map { it.toInt().toString() }

        // Keys with no entry in the map yield null elements, which List.toString prints as null.
        val weekdaysInfoList = firstDay.map { weekdaysHashMap[it] }
        // List.toString yields a bracketed, comma-separated string, which is then passed to
        // dropFirstAndLast.
        return weekdaysInfoList.toString().dropFirstAndLast()
    }

    fun getInfoText(model: MonthsModel): String {

        // Same joining as the weekday overload, but months are kept in list order because no
        // week-start setting applies.
        return model.list.map { it.toInt().toString() }
            .map { monthOfTheYear[it] }.toString().dropFirstAndLast()
    }

     /**
      * The getter builds a new map on every read, so names always follow the current default
      * locale, at the cost of a rebuild per lookup.
      */
     val weekdaysHashMap: HashMap<String, String>
        get() {
            val dfs: DateFormatSymbols = DateFormatSymbols.getInstance()
            // DateFormatSymbols.weekdays is indexed from Calendar.SUNDAY (1), and slot 0 is empty,
            // so key "1" maps to Sunday and "7" to Saturday.
            val weekdays: Array<String> = dfs.weekdays

            return hashMapOf(
                "1" to weekdays[1],
                "2" to weekdays[2],
                "3" to weekdays[3],
                "4" to weekdays[4],
                "5" to weekdays[5],
                "6" to weekdays[6],
                "7" to weekdays[7],
                "," to ", "
            )
        }

    /**
     * Rebuilt on every read as well; each yearly helper calls it once per call.
     */
    val monthOfTheYear: HashMap<String, String>
        get() {
            val dfs: DateFormatSymbols = DateFormatSymbols.getInstance()
            // DateFormatSymbols.months is zero-based, so key "1" maps to index 0 (January); the
            // thirteenth slot the array holds is not mapped.
            val months: Array<String> = dfs.months

            return hashMapOf(
                "1" to months[0],
                "2" to months[1],
                "3" to months[2],
                "4" to months[3],
                "5" to months[4],
                "6" to months[5],
                "7" to months[6],
                "8" to months[7],
                "9" to months[8],
                "10" to months[9],
                "11" to months[10],
                "12" to months[11],
                "," to ", "
            )
        }
}
