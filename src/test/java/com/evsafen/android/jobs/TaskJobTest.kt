/*
 * Takes one task through adding, editing and completing on the main screen. The main FAB opens
 * TaskAEActivity, fields are filled in, the editor's FAB saves, and returnResult hands the
 * editor's result back to the main screen. After each step the task is read back from Realm by its
 * title. The edit step checks that the id and the note are unchanged, so saving updates the same
 * record rather than adding a new one. The Config qualifier pins a 360×640 dp xhdpi screen for
 * every test in the class.
 */
package com.evsafen.android.jobs

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evsafen.android.AppTestRunner
import com.evsafen.android.R
import com.evsafen.android.StartAppTest
import com.evsafen.android.addedit.TaskAEActivity
import com.evsafen.android.date.MlDate
import com.evsafen.android.db.DataStorage
import com.evsafen.android.jobs.JobTestSupport.clickText
import com.evsafen.android.jobs.JobTestSupport.idle
import com.evsafen.android.jobs.JobTestSupport.opened
import com.evsafen.android.jobs.JobTestSupport.returnResult
import com.evsafen.android.jobs.JobTestSupport.row
import com.evsafen.android.jobs.JobTestSupport.tapFab
import com.evsafen.android.models.entities.TaskEntity
import io.realm.Realm
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Add a task with a due date and a note, edit its title, complete it. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TaskJobTest {

    /**
     * MediaInfo(200, 0) gives every clip a 200 ms duration and no preparation delay.
     */
    @Before
    fun setUp() {
        // the completion sounds are short clips: Robolectric's MediaPlayer is told how to play them
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Returns the first task whose title matches exactly, or null. copyFromRealm detaches it, so
     * its fields can still be read after use closes the Realm.
     */
    private fun stored(title: String): TaskEntity? = Realm.getDefaultInstance().use { realm ->
        realm.where(TaskEntity::class.java).equalTo("title", title).findFirst()?.let { realm.copyFromRealm(it) }
    }

    @Test
    fun addEditAndCompleteATask() {
        // Main activity from which the editor is opened and which receives the editor's result.
        val main = JobTestSupport.start()

        // Add: the FAB opens the editor; a title, a due date and a note; Done.
        tapFab(main)
        var editor = opened(main, TaskAEActivity::class.java)
        editor.findViewById<EditText>(R.id.editName).setText("Buy milk")
        clickText(editor.getString(R.string.info_action_set_due_date))
        // The month is zero-based: (2027, 0, 5) is 5 January 2027, the same date built with
        // fromIndex0(0) in the check below.
        JobTestSupport.pickDate(2027, 0, 5)
        // The note field is reached through the moreFields menu, so it is opened first and the
        // note entry is chosen from it.
        editor.findViewById<View>(R.id.moreFields).performClick()
        idle()
        clickText(editor.getString(R.string.menu_field_note))
        editor.findViewById<EditText>(R.id.activity_addedit_note_first_add_note_edit).setText("two litres")
        idle()
        editor.findViewById<View>(R.id.fab).performClick()
        idle()
        // The task is not read from Realm until the editor's result has been delivered to the main
        // screen.
        returnResult(main, editor)

        val added = stored("Buy milk")!!
        assertEquals(MlDate(5, MlDate.Month.fromIndex0(0), 2027), added.dueDate)
        assertEquals("two litres", added.note)
        assertFalse(added.isCompleted)
        // The row for the task shows its due date, so some text in it holds the year.
        assertTrue(StartAppTest.texts(row(main, "Buy milk")).any { it.contains("2027") })

        // Edit: a tap on the row opens it; the new title is saved over the old one.
        row(main, "Buy milk").findViewById<View>(R.id.layoutContainer).performClick()
        // A tap on the row container must open the editor again, this time for the existing task.
        idle()
        editor = opened(main, TaskAEActivity::class.java)
        editor.findViewById<EditText>(R.id.editName).setText("Buy oat milk")
        editor.findViewById<View>(R.id.fab).performClick()
        idle()
        returnResult(main, editor)

        val edited = stored("Buy oat milk")!!
        // Same id after the rename: the edit overwrote the record instead of adding a second task.
        assertEquals(added.id(), edited.id())
        assertEquals("two litres", edited.note)

        // Complete: the row's checkbox.
        row(main, "Buy oat milk").findViewById<View>(R.id.aroundCheckBoxLayout).performClick()
        idle()
        // The checkbox area alone marks the stored task completed.
        assertTrue(stored("Buy oat milk")!!.isCompleted)
    }
}
