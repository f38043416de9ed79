/*
 * Drives the settings screen as a user would: each setting opens a list dialog, a row of that
 * dialog is clicked, and the stored value is read back through the IMainSettings instance taken
 * from Koin. The helpers idle the main looper after every click, so dialogs and posted work are
 * settled before the next step. Five taps on the version block show the debug group, whose filling
 * item writes tasks to Realm. The app is then started again, and one of those task titles must
 * appear on its first screen.
 */
package com.evsafen.android.jobs

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.evsafen.android.AppTestRunner
import com.evsafen.android.R
import com.evsafen.android.StartAppTest
import com.evsafen.android.db.DataStorage
import com.evsafen.android.db.RealmManager
import com.evsafen.android.date.MlDate
import com.evsafen.android.settings.SettingsActivity
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.TimeFormat
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings screen stores its choices; its debug section fills the database. */
@RunWith(AppTestRunner::class)
class SettingsJobTest {

    @After
    fun tearDown() {
        stopKoin()
        // Closes each Realm that RealmManager keeps in mStore before emptying the map, so no open
        // instance from this test is handed to the next one.
        RealmManager.mStore.values.forEach { it.close() }
        RealmManager.mStore.clear()
    }

    /**
     * Runs every task queued on the main looper, so click handlers that post work or show dialogs
     * have finished before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Clicks the item to open its dialog, takes the newest dialog as an AlertDialog and clicks
     * list row `which`. performItemClick needs the row view, its position and its id, and the id
     * comes from the adapter. The cast fails if the click showed no AlertDialog.
     */
    private fun choose(item: Int, which: Int, screen: SettingsActivity) {
        screen.findViewById<View>(item).performClick()
        idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.getChildAt(which), which, list.adapter.getItemId(which))
        idle()
    }

    /**
     * use closes the default Realm once the count is read.
     */
    private fun taskCount() = Realm.getDefaultInstance().use { DataStorage.getAllTasks(it).size }

    @Test
    fun startDayAndTimeFormatAreStoredAndTheDebugSectionFillsTheDatabase() {
        StartAppTest.start()
        val settings = KoinJavaComponent.get<IMainSettings>(IMainSettings::class.java)
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        // In the start-day list, row 1 is Monday and row 0 is Sunday, as the assertions that
        // follow show.
        choose(R.id.startDayItem, 1, screen)
        assertEquals(MlDate.DayOfWeek.MONDAY, settings.startDay)
        assertFalse(settings.isStartDayOfTheWeekSunday())
        choose(R.id.startDayItem, 0, screen)
        assertEquals(MlDate.DayOfWeek.SUNDAY, settings.startDay)
        // After Sunday is chosen, the screen must show the Sunday info text somewhere in its view
        // tree.
        assertTrue(StartAppTest.texts(screen.window.decorView).contains(screen.getString(R.string.info_text_sunday)))

        choose(R.id.timeFormatItem, 1, screen)
        assertEquals(TimeFormat.HOUR_12, settings.timeFormat)
        assertFalse(settings.isTimeFormat24)
        choose(R.id.timeFormatItem, 0, screen)
        assertTrue(settings.isTimeFormat24)

        val debug = screen.findViewById<View>(R.id.databaseFillingItem)
        // The debug group starts hidden, so the filling item cannot be reached without the taps
        // below.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.debugGroup).visibility)
        repeat(5) { screen.findViewById<View>(R.id.versionBlock).performClick() }
        idle()
        assertEquals(View.VISIBLE, debug.visibility)

        // Row 0 leaves the task table empty; row 1 fills it with at least one task.
        choose(R.id.databaseFillingItem, 0, screen)
        assertEquals(0, taskCount())
        choose(R.id.databaseFillingItem, 1, screen)
        assertTrue(taskCount() > 0)

        // A second start shows the main screen over the filled database. The assertion passes if
        // any visible text equals the title of a stored task.
        val day = StartAppTest.start()
        val texts = StartAppTest.texts(day.window.decorView)
        val today = Realm.getDefaultInstance().use { realm -> DataStorage.getAllTasks(realm).map { it.title } }
        assertTrue(texts.toString(), texts.any { it in today })
    }
}
