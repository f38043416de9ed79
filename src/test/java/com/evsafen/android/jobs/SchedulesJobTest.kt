package com.evsafen.android.jobs

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.AppTestRunner
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.addedit.ScheduleAEActivity
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.formatFullString
import com.evsafen.android.db.DataStorage
import com.evsafen.android.db.RealmManager
import com.evsafen.android.jobs.JobTestSupport.idle
import com.evsafen.android.jobs.JobTestSupport.latestDialog
import com.evsafen.android.jobs.JobTestSupport.opened
import com.evsafen.android.jobs.JobTestSupport.pick
import com.evsafen.android.jobs.JobTestSupport.returnResult
import com.evsafen.android.jobs.JobTestSupport.row
import com.evsafen.android.jobs.JobTestSupport.rowTitles
import com.evsafen.android.jobs.JobTestSupport.tapFab
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.schedules.SchedulesFragment
import com.evsafen.android.weekbar.WeekBar
import com.evsafen.android.weekbar.WeekBarViewHolder
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Add a recurring task "every day", see its occurrences on the day views, complete today's. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SchedulesJobTest {

    @Before
    fun setUp() {
        // Robolectric's MediaPlayer needs media info for every source it is given; each is
        // reported as 200 ms long with no preparation delay, so the completion sound plays instead
        // of failing.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
    }

    @After
    fun tearDown() {
        // Koin is stopped so that the next test's start can register its modules again.
        stopKoin()
        // The Realm instances cached in RealmManager are closed and the map is emptied, so the
        // next test opens fresh instances instead of reusing this test's.
        RealmManager.mStore.values.forEach { it.close() }
        RealmManager.mStore.clear()
    }

    /** Picks a repeat rule in RepeatLogicMainMenu, opened from the rule's first line. */
    private fun chooseRepeat(editor: ScheduleAEActivity, item: Int) {
        // The rule menu opens from the periodicity line. Idling lets the dialog show before
        // latestDialog reads it.
        editor.findViewById<View>(R.id.periodicity).performClick()
        idle()
        latestDialog().findViewById<View>(item).performClick()
        idle()
    }

    /** Selects [date] in the day view's week bar, as a tap on it does. */
    private fun selectDay(main: MainActivity, date: MlDate) {
        val bar = main.findViewById<WeekBar>(R.id.week_bar)
        // Only the week bar's laid-out children are searched, so the date must be in a week that
        // is shown; otherwise first throws NoSuchElementException.
        val day = (0 until bar.childCount).map { bar.getChildViewHolder(bar.getChildAt(it)) as WeekBarViewHolder }
            .flatMap { it.daysOfTheWeek.toList() }.first { it.mDate == date }
        day.mParentLinearLayout.performClick()
        idle()
    }

    /**
     * copyFromRealm detaches the results, so they stay readable after use closes the instance.
     */
    private fun tasks(title: String): List<TaskEntity> = Realm.getDefaultInstance().use { realm ->
        realm.where(TaskEntity::class.java).equalTo("title", title).findAll().map { realm.copyFromRealm(it) }
    }

    @Test
    fun dailyScheduleShowsVirtualTasksAndCompletingOneMakesItReal() {
        val main = JobTestSupport.start()
        val today = MlDate.today()
        val tomorrow = today.shiftDay(1)

        // Recurring tasks: its FAB opens the schedule screen; a title; the rule weekly, then daily; Done.
        pick(main, R.id.nav_upcoming)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is SchedulesFragment)
        tapFab(main)
        val editor = opened(main, ScheduleAEActivity::class.java)
        // without a title the schedule is refused with a warning, and the screen stays
        editor.findViewById<View>(R.id.fab).performClick()
        idle()
        assertFalse(editor.isFinishing)
        assertTrue(JobTestSupport.texts().contains(editor.getString(R.string.warning_message_enter_schedule_text)))
        latestDialog().dismiss()
        idle()
        editor.findViewById<EditText>(R.id.edit_name).setText("Water plants")
        // A new schedule starts out daily (the Yoga test saves one without picking a rule), so
        // weekly is picked first and the label has to change on each pick.
        chooseRepeat(editor, R.id.repeat_logic_weekly)
        val weekly = editor.findViewById<TextView>(R.id.periodicity).text.toString()
        chooseRepeat(editor, R.id.repeat_logic_daily)
        val daily = editor.findViewById<TextView>(R.id.periodicity).text.toString()
        assertTrue("$weekly / $daily", weekly != daily)
        // the preview lists the next five days, from today
        val preview = editor.findViewById<LinearLayout>(R.id.preview_main_container)
        // The daily rule gives one preview row per day, and the first row is today's.
        assertEquals(5, preview.childCount)
        assertTrue((preview.getChildAt(0) as TextView).text.startsWith(today.formatFullString()))
        editor.findViewById<View>(R.id.fab).performClick()
        idle()
        returnResult(main, editor)

        // findFirst()!! fails here if Done did not store the schedule.
        val schedule = Realm.getDefaultInstance().use { realm ->
            realm.copyFromRealm(realm.where(ScheduleEntity::class.java).equalTo("title", "Water plants").findFirst()!!)
        }
        assertEquals(today, schedule.starting)
        row(main, "Water plants")

        // Today and tomorrow each show the occurrence once, as a virtual task (nothing stored).
        pick(main, R.id.nav_by_day)
        // The count must be exactly 1, so an occurrence listed twice also fails.
        assertEquals(1, rowTitles(main).count { it == "Water plants" })
        selectDay(main, tomorrow)
        assertEquals(1, rowTitles(main).count { it == "Water plants" })
        // Showing occurrences stores nothing: no TaskEntity exists yet.
        assertTrue(tasks("Water plants").isEmpty())

        // Completing today's occurrence stores it as a completed task and excludes today from the schedule.
        selectDay(main, today)
        row(main, "Water plants").findViewById<View>(R.id.aroundCheckBoxLayout).performClick()
        idle()
        val done = tasks("Water plants")
        assertEquals(1, done.size)
        assertTrue(done[0].isCompleted)
        // The completed copy may carry its day in either date field, and the check accepts either
        // one.
        assertEquals(today, done[0].dueDate ?: done[0].hideUntilDate)
        // the exclusion of today is folded into maxclusion: the schedule's first day still to come
        Realm.getDefaultInstance().use { realm ->
            assertEquals(tomorrow, DataStorage.getScheduleById(realm, schedule.id()).maxclusion)
        }
        // Today shows it no more among the open tasks, only once among the completed ones (opened by their header).
        assertEquals(0, rowTitles(main).count { it == "Water plants" })
        // findViewById returns the first iconHitZone in the list, which here is the completed
        // section's header.
        main.findViewById<RecyclerView>(R.id.recycler_view).findViewById<View>(R.id.iconHitZone).performClick()
        idle()
        assertEquals(1, rowTitles(main).count { it == "Water plants" })

        // Tomorrow's stays virtual.
        selectDay(main, tomorrow)
        assertEquals(1, rowTitles(main).count { it == "Water plants" })
        // Still one stored task, so viewing tomorrow did not turn its occurrence into a real task.
        assertEquals(1, tasks("Water plants").size)
    }

    /** Completing a later occurrence records an exclusion on its day; a changed repeat rule drops it. */
    @Test
    fun changedRepeatRuleDropsOldExclusions() {
        val main = JobTestSupport.start()
        val tomorrow = MlDate.today().shiftDay(1)
        pick(main, R.id.nav_upcoming)
        tapFab(main)
        var editor = opened(main, ScheduleAEActivity::class.java)
        editor.findViewById<EditText>(R.id.edit_name).setText("Yoga")
        editor.findViewById<View>(R.id.fab).performClick()
        idle()
        returnResult(main, editor)

        pick(main, R.id.nav_by_day)
        selectDay(main, tomorrow)
        row(main, "Yoga").findViewById<View>(R.id.aroundCheckBoxLayout).performClick()
        idle()
        fun schedule() = Realm.getDefaultInstance().use { realm ->
            realm.copyFromRealm(realm.where(ScheduleEntity::class.java).equalTo("title", "Yoga").findFirst()!!)
        }
        val daily = schedule()
        // Tomorrow is not the first day still to come (today is), so it cannot be folded into
        // maxclusion and is kept as an exclusion.
        assertEquals(listOf(tomorrow), daily.exclusions.map { it.date })

        // Recurring tasks: a tap on the row opens it; the rule becomes weekly; Done.
        pick(main, R.id.nav_upcoming)
        // A tap on the row's panel opens the stored schedule in the editor.
        row(main, "Yoga").findViewById<View>(R.id.panel).performClick()
        idle()
        editor = opened(main, ScheduleAEActivity::class.java)
        chooseRepeat(editor, R.id.repeat_logic_weekly)
        editor.findViewById<View>(R.id.fab).performClick()
        idle()
        returnResult(main, editor)

        val weekly = schedule()
        assertTrue(weekly.repeatRegular != daily.repeatRegular)
        // The exclusion made under the daily rule is gone once the rule changes.
        assertTrue(weekly.exclusions.isEmpty())
    }

    /** Sets the time in the time picker shown and confirms it. */
    private fun pickTime(hour: Int, minute: Int) {
        // This fails with a ClassCastException if the latest dialog is not the time picker.
        val dialog = latestDialog() as TimePickerDialog
        // updateTime only moves the picker. The time is handed on only when the positive button is
        // clicked.
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** A repeat time set after a same-day due time that is earlier is an overlap: saving is refused. */
    @Test
    fun repeatTimeAfterTheDueTimeIsRefused() {
        val main = JobTestSupport.start()
        pick(main, R.id.nav_upcoming)
        tapFab(main)
        val editor = opened(main, ScheduleAEActivity::class.java)
        editor.findViewById<EditText>(R.id.edit_name).setText("Standup")

        // Due: the same day (offset 0) at 8:00, through the due field's menus.
        editor.findViewById<View>(R.id.moreFields).performClick()
        idle()
        JobTestSupport.clickText(editor.getString(R.string.menu_field_due))
        val offset = editor.findViewById<View>(R.id.hide_until_due_date)
        offset.performClick()
        idle()
        // Offset 0 puts the due date on the same day as the repeat.
        latestDialog().findViewById<View>(R.id.date_offset_0).performClick()
        idle()
        var field = offset
        // Climbs from the offset view to the nearest ancestor holding a shown overflow icon, which
        // is the due field's own row.
        while (field.findViewById<View?>(R.id.iconOverflowMenu)?.isShown != true) field = field.parent as View
        field.findViewById<View>(R.id.iconOverflowMenu).performClick()
        idle()
        JobTestSupport.clickText(editor.getString(R.string.menu_set_time))
        pickTime(8, 0)

        // Then the repeat rule's time, 9:00, through its own menu.
        (editor.findViewById<View>(R.id.periodicity).parent.parent as View).findViewById<View>(R.id.overflow).performClick()
        idle()
        JobTestSupport.clickText(editor.getString(R.string.menu_set_time))
        pickTime(9, 0)

        editor.findViewById<View>(R.id.fab).performClick()
        idle()
        assertFalse(editor.isFinishing)
        assertTrue(JobTestSupport.texts().contains(editor.getString(R.string.warning_message_overlap_fab)))
        // A refused save stores nothing, not even a partial schedule.
        Realm.getDefaultInstance().use { realm ->
            assertEquals(0L, realm.where(ScheduleEntity::class.java).equalTo("title", "Standup").count())
        }
    }
}
