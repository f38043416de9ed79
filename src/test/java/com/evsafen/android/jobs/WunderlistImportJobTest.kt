/*
 * Checks the JSON import screen in three cases. While the debug import setting is off, it refuses
 * the file. When the setting is on, it replaces all data with the file's lists, tasks, subtasks,
 * notes, reminders and repeats. When the file does not parse, it reports the failure and keeps the
 * data. Each test starts the app, writes a file into the cache directory, opens the import
 * activity with a VIEW intent for it, reads the latest dialog and presses its positive button.
 * Stored data is then checked through DataStorage, and the successful import is also checked on a
 * MainActivity built from the intent the import screen starts.
 */
package com.evsafen.android.jobs

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.evsafen.android.AppTestRunner
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.StartAppTest
import com.evsafen.android.addedit.TaskAEActivity
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.db.RealmManager
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.jobs.JobTestSupport.idle
import com.evsafen.android.jobs.JobTestSupport.latestDialog
import com.evsafen.android.jobs.JobTestSupport.row
import com.evsafen.android.jobs.JobTestSupport.rowTitles
import com.evsafen.android.settings.SettingsActivity
import com.evsafen.android.wunderlist.OpenJsonFileActivity
import com.evsafen.android.utils.IDebugSettings
import io.realm.Realm
import org.json.JSONException
import org.koin.java.KoinJavaComponent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDate

/** A Wunderlist export (.json) opened with the debug setting on replaces the data. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WunderlistImportJobTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() {
        // Closes every realm RealmManager keeps and empties its map, so no open instance carries
        // over into the next test.
        stopKoin()
        RealmManager.mStore.values.forEach { it.close() }
        RealmManager.mStore.clear()
    }

    /** Two lists (the inbox first), a task with a reminder, a subtask and a note, a weekly task. */
    private fun export(): File {
        // The due dates and the reminder use the real current date, so the imported tasks fall on
        // today and Today lists them.
        val today = LocalDate.now()
        return File(app.cacheDir, "wunderlist.json").apply {
            // List 10 comes first and is expected to become the default box. Task 100 carries the
            // star, reminder, note and subtask 200, and task 101 repeats weekly. The positions
            // blocks give the order within each list and under each task.
            writeText("""{"data":{
              "lists":[{"id":10,"title":"inbox"},{"id":11,"title":"Garden"}],
              "tasks":[{"id":100,"list_id":10,"title":"Buy milk","completed":false,"starred":true,"due_date":"$today"},
                       {"id":101,"list_id":11,"title":"Water plants","completed":false,"due_date":"$today",
                        "recurrence_type":"week","recurrence_count":1}],
              "reminders":[{"task_id":100,"date":"${today}T09:30:00.000"}],
              "subtasks":[{"id":200,"task_id":100,"title":"Skimmed","completed":false}],
              "notes":[{"task_id":100,"content":"two litres"}],
              "task_positions":[{"list_id":10,"values":[100]},{"list_id":11,"values":[101]}],
              "subtask_positions":[{"task_id":100,"values":[200]}]}}""")
        }
    }

    /** Opens the import screen as a VIEW intent for [file] does; returns it with its dialog shown. */
    private fun open(file: File): OpenJsonFileActivity {
        // A file URI in a VIEW intent is how the screen receives the file; setup() runs the screen
        // to resumed, and idle() lets it show its dialog.
        val screen = Robolectric.buildActivity(OpenJsonFileActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()
        idle()
        return screen
    }

    /**
     * Reads the message of the most recent dialog; the non-null assertion fails the test if the
     * dialog has no message view.
     */
    private fun message() = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Presses a button of the latest dialog, which must be an AlertDialog, then drains the main
     * looper so the button's handler runs.
     */
    private fun button(which: Int) = (latestDialog() as AlertDialog).getButton(which).performClick().also { idle() }

    @Test
    fun theImportIsRefusedWhenOffAndReplacesTheDataWhenOn() {
        StartAppTest.start()
        // A snapshot of the stored titles, compared again after the refusal.
        val before = Realm.getDefaultInstance().use { realm -> DataStorage.getAllTasks(realm).map { it.title } }

        // Off (as installed): the screen refuses and nothing changes.
        val refused = open(export())
        assertEquals("Wunderlist import feature is disabled!", message())
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(refused.isFinishing)
        // The titles are unchanged after the refusal, so nothing was written.
        assertEquals(before, Realm.getDefaultInstance().use { realm -> DataStorage.getAllTasks(realm).map { it.title } })

        // On: the debug section of the settings (five taps on the version) has the switch.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Five taps on the version reveal the debug section; a click on the checkbox row's root
        // view then turns the setting on.
        repeat(5) { settings.findViewById<View>(R.id.versionBlock).performClick() }
        idle()
        settings.findViewById<View>(R.id.wunderlistImportItemCheckBox).findViewById<View>(R.id.root).performClick()
        idle()

        val screen = open(export())
        // With the setting on, a warning that the current data will be removed comes first, and
        // confirming it runs the import.
        assertEquals("Export of Wunderlist data will remove all your current data!", message())
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(screen.isFinishing)
        val next = shadowOf(screen).nextStartedActivity
        // After importing, the screen finishes and starts MainActivity; that same intent is used
        // below to build it.
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        Realm.getDefaultInstance().use { realm ->
            val boxes = DataStorage.getAllBoxes(realm)
            // The boxes keep the file's order, and the first list becomes the default box.
            assertEquals(listOf("inbox", "Garden"), boxes.map { it.name })
            assertEquals("inbox", DataStorage.getDefaultBox(realm).name)
            // Only task 100 and its subtask are stored as tasks. The weekly task 101 is stored as
            // a schedule, which is why it is missing here and is looked up with getScheduleById
            // below.
            assertEquals(listOf("Buy milk", "Skimmed"), DataStorage.getAllTasks(realm).map { it.title }.sorted())

            // The ids from the file become the string ids of the stored tasks.
            val milk = DataStorage.getTaskById(realm, "100")
            assertEquals("inbox", milk.box!!.name)
            assertTrue(milk.isStarred)
            assertEquals("two litres", milk.note)
            assertEquals(MlDate.today(), milk.dueDate)
            // The reminder's time of day becomes the task's due time.
            assertEquals(MlTime(9, 30), milk.dueTime)
            assertEquals(listOf("Skimmed"), milk.children.map { it.title })
            // The subtask is stored as a child at depth 1.
            assertEquals(1, milk.children[0]!!.depthLevel)

            val plants = DataStorage.getScheduleById(realm, "101")
            assertEquals("Garden", plants.box!!.name)
            // The weekly recurrence is stored as this repeat pattern, starting on the task's due
            // date.
            assertEquals("* * N:7 *", plants.repeatRegular)
            assertEquals(MlDate.today(), plants.starting)
        }

        // Today shows the imported task, with its reminder time and its subtask under it, and this
        // week's occurrence of the weekly one; the drawer shows the two lists.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get() as MainActivity
        idle()
        JobTestSupport.frames(main, 100)
        // The rows are the task, its subtask right under it, and then the weekly task's occurrence
        // for today.
        assertEquals(listOf("Buy milk", "Skimmed", "Water plants"), rowTitles(main))
        assertTrue(StartAppTest.texts(row(main, "Buy milk")).toString(), StartAppTest.texts(row(main, "Buy milk")).any { it.contains("9:30") })
        // The subtask row shows only its title.
        assertEquals(listOf("Skimmed"), StartAppTest.texts(row(main, "Skimmed")))
        val menu = JobTestSupport.drawerMenu(main)
        // Menu items in the lists group, minus the groups entry, give the list names in drawer
        // order.
        val lists = (0 until menu.size()).map { menu.getItem(it) }
                .filter { it.groupId == R.id.nav_lists_group && it.itemId != R.id.nav_groups }.map { it.title.toString() }
        assertEquals(listOf("inbox", "Garden"), lists)

        // Its arrow folds the subtask away; a tap on it opens the editor with the note.
        row(main, "Buy milk").findViewById<View>(R.id.aroundCheckBoxLayout).performClick()
        // 400 frames let the fold finish before the rows are read.
        JobTestSupport.frames(main, 400)
        assertEquals(listOf("Buy milk", "Water plants"), rowTitles(main))
        // A tap on the row's body opens the editor, whereas the area around the checkbox folded
        // the subtask.
        row(main, "Buy milk").findViewById<View>(R.id.layoutContainer).performClick()
        idle()
        val editor = JobTestSupport.opened(main, TaskAEActivity::class.java)
        assertEquals("two litres", editor.findViewById<TextView>(R.id.activity_addedit_note_first_add_note_edit).text.toString())
    }

    @Test
    fun aFileThatDoesNotParseIsReportedAndTheDataKept() {
        StartAppTest.start()
        // Turns the setting on directly through Koin instead of through the settings screen used
        // in the other test.
        KoinJavaComponent.get<IDebugSettings>(IDebugSettings::class.java).isWunderlistImport = true
        // Gives all task titles followed by all box names, so both tasks and lists are compared.
        fun data() = Realm.getDefaultInstance().use { realm ->
            DataStorage.getAllTasks(realm).map { it.title } + DataStorage.getAllBoxes(realm).map { it.name }
        }
        val before = data()
        // The file content is not JSON at all.
        val bad = File(app.cacheDir, "bad.json").apply { writeText("not an export") }

        open(bad)
        // Confirming the warning starts the import, which then fails to parse.
        button(AlertDialog.BUTTON_POSITIVE)
        // The error dialog's message contains the JSONException class name.
        assertTrue(message(), message().contains(JSONException::class.java.name))
        // the old data is still there, and nothing half-imported
        assertEquals(before, data())
        // Exactly one AppEntity remains, so the failed import neither removed it nor added a
        // second one.
        Realm.getDefaultInstance().use { realm -> assertEquals(1, realm.where(AppEntity::class.java).count()) }
    }
}
