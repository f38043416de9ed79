package com.evsafen.android.services

import com.evsafen.android.date.MlDate
import com.evsafen.android.utils.Post

/**
 * Notices the change of day: the first tick on a new day posts UpdateDate with the new date.
 */
class DateChecker(private val today: () -> MlDate = { MlDate.today() }) : IChecker {

    private var lastDate: MlDate = today()

    override fun onTick() {
        val current = today()
        if (current != lastDate) {
            val previous = lastDate
            lastDate = current
            Post.updateDate(current, previous)
        }
    }

    /**
     * currentDate is today's date; shownDate the date it is compared with (the day before, or
     * the date a screen shows).
     */
    class UpdateDate(@JvmField val currentDate: MlDate, @JvmField val shownDate: MlDate?)
}
