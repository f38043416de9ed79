package com.evsafen.android.jobs

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.evsafen.android.AppTestRunner
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.addedit.BoxAEActivity
import com.evsafen.android.db.DataStorage
import com.evsafen.android.jobs.JobTestSupport.clickText
import com.evsafen.android.jobs.JobTestSupport.drawerMenu
import com.evsafen.android.jobs.JobTestSupport.idle
import com.evsafen.android.jobs.JobTestSupport.latestDialog
import com.evsafen.android.jobs.JobTestSupport.opened
import com.evsafen.android.jobs.JobTestSupport.pick
import com.evsafen.android.jobs.JobTestSupport.returnResult
import com.evsafen.android.jobs.JobTestSupport.row
import com.evsafen.android.jobs.JobTestSupport.rowTitles
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.tasks.fragments.CompletedTasksFragment
import com.evsafen.android.tasks.fragments.RecentlyModifiedFragment
import com.evsafen.android.tasks.fragments.TasksInBoxFragment
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Lists (boxes), the tasks of a list, deleting a list, Completed and Recently modified. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ListsJobTest {

    @Before
    fun setUp() {
        // Every data source the MediaPlayer shadow is asked about gets a 200 ms duration and no
        // preparation delay. Without info for a source, the shadow fails.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
    }

    @After
    fun tearDown() {
        // Koin refuses a second start, so each test's app can only start it after this.
        stopKoin()
    }

    /**
     * Only items of the lists group match, so another drawer entry with the same title is never
     * picked. Returns null when no list has that name.
     */
    private fun listItem(main: MainActivity, name: String) =
        drawerMenu(main).let { menu -> (0 until menu.size()).map { menu.getItem(it) } }
            .firstOrNull { it.groupId == R.id.nav_lists_group && it.title.toString() == name }

    private fun screen(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** Opens the list [name] from the drawer and adds the task [title] with its FAB. */
    private fun addTaskTo(main: MainActivity, name: String, title: String) {
        // Fails with a NullPointerException when the drawer has no such list.
        pick(main, listItem(main, name)!!.itemId)
        assertTrue(screen(main) is TasksInBoxFragment)
        JobTestSupport.addTask(main, title)
        // the list's screen shows the new task at once
        assertEquals(listOf(title), rowTitles(main))
    }

    /**
     * copyFromRealm gives an object that stays readable after `use` closes the realm.
     */
    private fun stored(title: String): TaskEntity? = Realm.getDefaultInstance().use { realm ->
        realm.where(TaskEntity::class.java).equalTo("title", title).findFirst()?.let { realm.copyFromRealm(it) }
    }

    @Test
    fun listsTheirTasksDeleteCompletedAndRecent() {
        val main = JobTestSupport.start()
        JobTestSupport.addList(main, "Errands")
        JobTestSupport.addList(main, "Home")
        // Manage lists shows the added lists as soon as the editor closes
        assertEquals(listOf("Inbox", "Errands", "Home"), rowTitles(main))

        addTaskTo(main, "Errands", "Pay bills")
        addTaskTo(main, "Home", "Water plants")
        // The task belongs to the list whose screen added it.
        Realm.getDefaultInstance().use { realm ->
            assertEquals("Home", realm.where(TaskEntity::class.java).equalTo("title", "Water plants").findFirst()!!.box.name)
        }

        // each list's screen shows its own tasks only
        pick(main, listItem(main, "Errands")!!.itemId)
        assertEquals(listOf("Pay bills"), rowTitles(main))
        pick(main, listItem(main, "Home")!!.itemId)
        assertEquals(listOf("Water plants"), rowTitles(main))

        // A subtask under "Water plants" (stored directly: the UI adds subtasks by dragging the FAB).
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { r ->
                val child = r.copyToRealm(TaskEntity.createInitial().apply { title = "Fern"; depthLevel = 1 })
                // Made at depth 1, then put under its parent.
                r.where(TaskEntity::class.java).equalTo("title", "Water plants").findFirst()!!.addChildOrUpdate(r, child)
            }
        }

        // Rename "Home" to "House" through Manage lists: the row reads the new name at once.
        pick(main, R.id.nav_groups)
        // A tap on the row's container opens the list's editor.
        row(main, "Home").findViewById<View>(R.id.container).performClick()
        idle()
        // Takes the start that the tap above made.
        JobTestSupport.followAddEdit(main, BoxAEActivity::class.java) {
            it.findViewById<EditText>(R.id.editName).setText("House")
        }
        assertEquals(listOf("Inbox", "Errands", "House"), rowTitles(main))

        // Delete "House" through Manage lists: its row, the menu's "Delete list", the dialog.
        Thread.sleep(500) // a second open of one screen within 500 ms is taken as a double tap
        row(main, "House").findViewById<View>(R.id.container).performClick()
        idle()
        // opened() rather than followAddEdit: the delete goes through a menu and a dialog before
        // the editor closes.
        val editor = opened(main, BoxAEActivity::class.java)
        editor.findViewById<View>(R.id.menu).performClick()
        idle()
        // The menu shows in a popup window, which clickText searches too.
        clickText(editor.getString(R.string.info_action_delete_list))
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        returnResult(main, editor)

        assertEquals(listOf("Inbox", "Errands"), rowTitles(main))
        assertNull(listItem(main, "House"))
        // the list's tasks went with it, subtasks too (an orphan subtask broke Recently modified)
        assertNull(stored("Water plants"))
        assertNull(stored("Fern"))
        Realm.getDefaultInstance().use { realm ->
            assertEquals(listOf("Inbox", "Errands"), DataStorage.getAllBoxes(realm).map(BoxEntity::getName))
        }

        // Complete "Pay bills" on its list; it shows under Completed and Recently modified.
        pick(main, listItem(main, "Errands")!!.itemId)
        // A tap around the checkbox completes the task.
        row(main, "Pay bills").findViewById<View>(R.id.aroundCheckBoxLayout).performClick()
        idle()
        assertTrue(stored("Pay bills")!!.isCompleted)

        pick(main, R.id.nav_completed)
        assertTrue(screen(main) is CompletedTasksFragment)
        assertEquals(listOf("Pay bills"), rowTitles(main))

        pick(main, R.id.nav_recently)
        assertTrue(screen(main) is RecentlyModifiedFragment)
        // Only the top row is checked. The tasks still stored show here as well.
        assertEquals("Pay bills", rowTitles(main).first())
        // The deleted list's task never comes back here.
        assertFalse(rowTitles(main).contains("Water plants"))
    }
}
