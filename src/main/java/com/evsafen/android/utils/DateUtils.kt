package com.evsafen.android.utils

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date

import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Date helpers for the Java code and the Realm entities. Realm stores a date as a java.util.Date
 * holding the same time stamp as MlDate/MlDateTime.
 */
object DateUtils : KoinComponent {

    // Looked up on first use: the entities convert dates through this object, also before Koin starts.
    private val settings: IMainSettings by lazy { get<IMainSettings>() }

    @JvmStatic
    fun now(): Date = Date(MlDateTime.nowTimestamp())

    @JvmStatic
    fun today(): Date = Date(MlDate.today().timeStamp)

    @JvmStatic
    fun getWeekInMilliseconds(): Long = 7L * 24 * 60 * 60 * 1000

    @JvmStatic
    fun getCalendar(): Calendar = Calendar.getInstance()

    /**
     * Names from Sunday to Saturday, or from Monday to Sunday when the week starts on Monday.
     */
    @JvmStatic
    fun getWeekdaysName(): Array<String> = inWeekOrder(DateFormatSymbols.getInstance().weekdays)

    @JvmStatic
    fun getShortWeekdaysName(): Array<String> = inWeekOrder(DateFormatSymbols.getInstance().shortWeekdays)

    /**
     * DateFormatSymbols puts Sunday at Calendar.SUNDAY (1), leaving index 0 empty.
     */
    private fun inWeekOrder(names: Array<String>): Array<String> {
        val sundayFirst = (Calendar.SUNDAY..Calendar.SATURDAY).map { names[it] }
        val week = if (settings.isStartDayOfTheWeekSunday()) sundayFirst
        else sundayFirst.drop(1) + sundayFirst.first()
        return week.toTypedArray()
    }

    /**
     * January at index 0.
     */
    @JvmStatic
    fun getMonthsNames(): Array<String> = DateFormatSymbols.getInstance().months.take(12).toTypedArray()

    @JvmStatic
    fun isToday(year: Int, month0: Int, day: Int): Boolean =
            MlDate(day, MlDate.Month.fromIndex0(month0), year).isToday()

    @JvmStatic
    fun isPast(year: Int, month0: Int, day: Int): Boolean =
            MlDate(day, MlDate.Month.fromIndex0(month0), year).isPast()

    /**
     * Quiet hours run from quietHoursFrom up to quietHoursTo and may span midnight.
     */
    @JvmStatic
    fun isNowQuietHours(): Boolean {
        if (!settings.quietHoursActive) return false
        val now = MlDateTime.now().mlTime
        val from = settings.quietHoursFrom
        val to = settings.quietHoursTo
        return if (from <= to) now >= from && now < to else now >= from || now < to
    }

    @JvmStatic
    fun convertCurrentDateToRealm(date: MlDate?): Date? = date?.let { Date(it.timeStamp) }

    @JvmStatic
    fun convertRealmDateToCurrent(date: Date?): MlDate? = date?.let { MlDateTime(it.time).mlDate }

    @JvmStatic
    fun convertCurrentDateTimeToRealm(dateTime: MlDateTime?): Date? = dateTime?.let { Date(it.timeStamp) }

    @JvmStatic
    fun convertRealmDateTimeToCurrent(date: Date?): MlDateTime? = date?.let { MlDateTime(it.time) }

    /**
     * A null date sorts before any other; two nulls are equal.
     */
    @JvmStatic
    fun compareDates(date1: Date?, date2: Date?): Int = when {
        date1 != null && date2 != null -> date1.compareTo(date2)
        date1 != null -> 1
        date2 != null -> -1
        else -> 0
    }
}
