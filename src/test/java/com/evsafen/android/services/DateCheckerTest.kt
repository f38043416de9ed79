/*
 * Checks that DateChecker, given a function that supplies today's date, posts one
 * DateChecker.UpdateDate on the default EventBus when that date moves on. The event carries the
 * new date and the date shown before. The test instance subscribes itself and collects the events;
 * a tick with no change posts nothing, and a second tick on the same new day posts nothing more.
 */
package com.evsafen.android.services

import com.evsafen.android.date.MlDate
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class DateCheckerTest {

    /**
     * Filled by onUpdateDate while the instance is registered with the bus.
     */
    private val events = mutableListOf<DateChecker.UpdateDate>()

    @Subscribe
    fun onUpdateDate(event: DateChecker.UpdateDate) {
        events += event
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(this)

    @Test
    fun postsTheNewDayOnceWhenTheDayChanges() {
        EventBus.getDefault().register(this)
        // fromIndex1(12) is December, so this is 14 December 2026.
        val monday = MlDate(14, MlDate.Month.fromIndex1(12), 2026)
        var today = monday
        // The lambda reads the local var, so reassigning `today` changes what the checker sees on
        // its next tick.
        val checker = DateChecker { today }

        checker.onTick()
        assertEquals(0, events.size)

        today = monday.shiftDay(1)
        checker.onTick()
        checker.onTick()
        assertEquals(1, events.size)
        assertEquals(monday.shiftDay(1), events[0].currentDate)
        assertEquals(monday, events[0].shownDate)
    }
}
