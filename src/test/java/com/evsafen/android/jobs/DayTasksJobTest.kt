package com.evsafen.android.jobs

import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import com.evsafen.android.AppTestRunner
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.StartAppTest
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.date.MlTime
import com.evsafen.android.db.RealmManager
import com.evsafen.android.jobs.JobTestSupport.clickText
import com.evsafen.android.jobs.JobTestSupport.frames
import com.evsafen.android.jobs.JobTestSupport.idle
import com.evsafen.android.jobs.JobTestSupport.row
import com.evsafen.android.jobs.JobTestSupport.rowTitles
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.utils.Post
import com.evsafen.android.widgets.actionbar.MlActionBar
import com.evsafen.android.weekbar.WeekBar
import com.evsafen.android.weekbar.WeekBarViewHolder
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Tasks by day with the week bar. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DayTasksJobTest {

    @After
    fun tearDown() {
        stopKoin()
        RealmManager.mStore.values.forEach { it.close() }
        RealmManager.mStore.clear()
    }

    private fun stored(title: String): TaskEntity? = Realm.getDefaultInstance().use { realm ->
        realm.where(TaskEntity::class.java).equalTo("title", title).findFirst()?.let { realm.copyFromRealm(it) }
    }

    /** The FAB, a title and a due date typed into the editor, Done. */
    private fun addTask(main: MainActivity, title: String, due: MlDate) = JobTestSupport.addTask(main, title) {
        clickText(it.getString(R.string.info_action_set_due_date))
        JobTestSupport.pickDate(due.year, due.month.index0, due.day)
    }

    /** The week bar's cell of [date], brought into view as a swipe to its week does. */
    private fun dayCell(main: MainActivity, date: MlDate): View {
        val bar = main.findViewById<WeekBar>(R.id.week_bar)
        val position = bar.mWeekBarAdapter.getPositionByDay(date)
        bar.scrollToPosition(position)
        frames(main, 100)
        val holder = bar.findViewHolderForAdapterPosition(position) as WeekBarViewHolder
        return holder.daysOfTheWeek.first { it.mDate == date }.mParentLinearLayout
    }

    /**
     * The dots of [date] as the week bar shows them (its description: "<day>: N tasks now, M later"),
     * once their count, made in the background, is drawn; "" when the day has none.
     */
    private fun dots(main: MainActivity, date: MlDate): String {
        val cache = main.findViewById<WeekBar>(R.id.week_bar).mWeekBarAdapter.dotsCache
        dayCell(main, date)
        for (i in 0 until 300) {
            if (cache.containsKey(date)) break
            Thread.sleep(10)
            frames(main, 20)
        }
        assertTrue("dots of $date not counted", cache.containsKey(date))
        frames(main, 20)
        val dots = dayCell(main, date).findViewById<LinearLayout>(R.id.due_dots)
        return if (dots.childCount == 0) "" else dots.contentDescription.toString()
    }

    @Test
    fun tasksDueTodayAndTomorrowShowOnTheirDaysWithDots() {
        val main = JobTestSupport.start()
        val today = MlDate.today()
        val tomorrow = today.shiftDay(1)

        // Today: a task due today, added with the FAB.
        addTask(main, "Call the plumber", today)
        assertEquals(today, stored("Call the plumber")!!.dueDate)
        assertTrue(rowTitles(main).contains("Call the plumber"))

        // Tomorrow, picked on the week bar; the FAB there fills in tomorrow (hidden until then).
        dayCell(main, tomorrow).performClick()
        idle()
        val title = main.findViewById<View>(R.id.action_bar).let { StartAppTest.texts(it) }
        assertFalse(title.contains(main.getString(R.string.info_title_today)))
        assertFalse(rowTitles(main).contains("Call the plumber"))
        addTask(main, "Pay the rent", tomorrow)
        val rent = stored("Pay the rent")!!
        assertEquals(tomorrow, rent.dueDate)
        assertEquals(tomorrow, rent.hideUntilDate)
        assertTrue(rowTitles(main).contains("Pay the rent"))

        // Dots: today and tomorrow have a task due (the due dot), the day after has none.
        assertEquals("Today: 0 tasks now, 1 later", dots(main, today))
        assertEquals("Coming day: 0 tasks now, 1 later", dots(main, tomorrow))
        assertEquals("", dots(main, tomorrow.shiftDay(1)))

        // Midnight while tomorrow is shown: DateChecker posts the new date and the screen becomes Today.
        Post.updateDate(tomorrow, tomorrow)
        idle()
        assertTrue(StartAppTest.texts(main.findViewById(R.id.action_bar)).contains(main.getString(R.string.info_title_today)))

        // Back to today: the plumber, not the rent.
        dayCell(main, today).performClick()
        idle()
        assertTrue(rowTitles(main).contains("Call the plumber"))
        assertFalse(rowTitles(main).contains("Pay the rent"))
    }

    @Test
    fun aPastDayShowsWhatWasCompletedThatDay() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val main = JobTestSupport.start()
        val today = MlDate.today()
        val yesterday = today.shiftDay(-1)

        // A task completed on Today's list; its completion is then dated yesterday, as if done then.
        // (The checkbox ignores taps in the first second of the clock, which Robolectric starts near 0.)
        JobTestSupport.idleFor(1000)
        row(main, "Tap + to add a task").findViewById<View>(R.id.aroundCheckBoxLayout).performClick()
        idle()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.where(TaskEntity::class.java).equalTo("title", "Tap + to add a task").findFirst()!!
                        .lastCompletion = MlDateTime(yesterday, MlTime(10, 0)).timeStamp
            }
        }
        assertTrue(stored("Tap + to add a task")!!.isCompleted)

        // Yesterday on the week bar: its completed task, with the sort button; no open tasks.
        dayCell(main, yesterday).performClick()
        idle()
        frames(main, 100)
        assertEquals(listOf("Tap + to add a task"), rowTitles(main))
        assertEquals(View.VISIBLE, main.findViewById<MlActionBar>(R.id.action_bar).buttons[0].visibility)
    }

    @Test
    fun weeksAddedAtTheEdgeFollowOnAfterTheBarIsRebuiltAway() {
        val main = JobTestSupport.start()
        frames(main, 100)
        val bar = main.findViewById<WeekBar>(R.id.week_bar)
        fun swipeToNextWeek() {
            for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_UP to 150f)) {
                val e = MotionEvent.obtain(0, 0, action, x, 10f, 0)
                bar.onTouchEvent(e)
                e.recycle()
            }
            frames(main, 600)
        }
        // two weeks on, then the bar is rebuilt (as a change of the week's first day does)
        repeat(2) { swipeToNextWeek() }
        Post.updateWeekBar()
        frames(main, 100)
        // on to the last week it holds, where the next one is added
        repeat(3) { swipeToNextWeek() }
        val starts = bar.mWeekBarAdapter.mWeekBarElements.map { it.week[0] }
        assertEquals(8, starts.size)
        starts.zipWithNext().forEach { (week, next) -> assertEquals(week.shiftDay(7), next) }
    }
}
