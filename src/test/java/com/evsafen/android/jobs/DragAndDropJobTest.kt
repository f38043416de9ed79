package com.evsafen.android.jobs

import android.os.SystemClock
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.AppTestRunner
import com.evsafen.android.IDragAdapter
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.db.DataStorage
import com.evsafen.android.dnd.DraggyFabItemAnimator
import com.evsafen.android.jobs.JobTestSupport.frames
import com.evsafen.android.jobs.JobTestSupport.idleFor
import com.evsafen.android.jobs.JobTestSupport.row
import com.evsafen.android.jobs.JobTestSupport.rowTitles
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.tasks.holders.TaskViewHolder
import com.evsafen.android.utils.DragCallback
import com.evsafen.android.widgets.CRecyclerView
import com.evsafen.android.db.RealmManager
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.annotation.Config

/**
 * On Today, a task row dragged (long press, then the finger moved) above the one before it
 * is stored in that order; held over the task above it longer than the dnd delay, it is stored and
 * shown as that task's subtask.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DragAndDropJobTest {

    @After
    fun tearDown() {
        stopKoin()
        // the realms RealmManager keeps for the app outlive the test's files directory
        RealmManager.mStore.values.forEach { it.close() }
        RealmManager.mStore.clear()
    }

    private val mine = setOf("First", "Second")

    /** Titles of our tasks in the default list, in stored order. */
    private fun storedOrder(): List<String> = Realm.getDefaultInstance().use { realm ->
        DataStorage.getDefaultBox(realm).tasks.map { it.title }.filter { it in mine }
    }

    /**
     * A finger on [title]'s row, held for a long press, moved up or down by each of [dys] (px from the
     * start, one frame each; the first move only makes the list take over the touch, as on a device),
     * held still for [holdMs] and lifted.
     */
    private fun drag(main: MainActivity, title: String, dys: List<Float>, holdMs: Long = 0) {
        frames(main, 40)
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        val r = row(main, title)
        val x = r.width / 2f
        val y = r.top + r.height / 2f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, dy: Float) {
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y + dy, 0)
            list.dispatchTouchEvent(e)
            e.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 0f)
        idleFor(600)
        for (dy in dys) {
            send(MotionEvent.ACTION_MOVE, dy)
            frames(main, 40)
        }
        idleFor(holdMs)
        send(MotionEvent.ACTION_UP, dys.last())
        idleFor(500)
        frames(main, 100)
    }

    private fun margin(main: MainActivity, title: String) =
        (main.findViewById<RecyclerView>(R.id.recycler_view).getChildViewHolder(row(main, title)) as TaskViewHolder).currentLeftMargin

    @Test
    fun reorderAndNestTasksByDragging() {
        val main = JobTestSupport.start()
        JobTestSupport.addTask(main, "First")
        JobTestSupport.addTask(main, "Second")
        assertEquals(listOf("First", "Second"), storedOrder())
        assertEquals(listOf("First", "Second"), rowTitles(main).filter { it in mine })
        val h = row(main, "Second").height.toFloat()

        // Reorder: "Second" pulled up past "First" and dropped at once.
        drag(main, "Second", listOf(-10f, -40f, -h * 0.6f, -h - 20f))
        assertEquals(listOf("Second", "First"), storedOrder())
        assertEquals(listOf("Second", "First"), rowTitles(main).filter { it in mine })

        // Nest: "First", now below "Second", lifted a little onto it and held past the dnd delay.
        drag(main, "First", listOf(-10f, -40f), holdMs = 1200)
        Realm.getDefaultInstance().use { realm ->
            val child = realm.where(TaskEntity::class.java).equalTo("title", "First").findFirst()!!
            assertEquals("Second", child.parentTask?.title)
            assertEquals(1, child.depthLevel)
            assertEquals(listOf("First"), DataStorage.getTaskById(realm, child.parentTask!!.id()).children.map { it.title })
        }
        assertEquals(listOf("Second"), storedOrder())
        // shown as a subtask: right under its parent, indented deeper
        assertEquals(listOf("Second", "First"), rowTitles(main).filter { it in mine })
        assertTrue(margin(main, "First") > margin(main, "Second"))
    }

    @Test
    fun aFabDragLeavesTheListAsItWas() {
        val main = JobTestSupport.start()
        frames(main, 40)
        val list = main.findViewById<CRecyclerView>(R.id.recycler_view)
        val animator = list.itemAnimator

        // The FAB pulled onto the list and let go before the drag reached 30 px
        val callback = DragCallback(list.adapter as IDragAdapter, list)
        val move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10f, 10f, 0)
        callback.performDraggyFab(list, move, 0f, 10f)
        move.recycle()
        assertTrue(list.itemAnimator is DraggyFabItemAnimator)
        callback.cancelDraggyFab()
        assertSame(animator, list.itemAnimator)
        frames(main, 40)

        // The placeholder's move is not animated but is reported finished, so its holder is
        // recyclable again
        val holder = list.getChildViewHolder(list.getChildAt(0))
        val fabAnimator = DraggyFabItemAnimator(holder)
        list.itemAnimator = fabAnimator
        holder.setIsRecyclable(false)
        assertFalse(fabAnimator.animateMove(holder, 0, 0, 0, 10))
        assertTrue(holder.isRecyclable)
    }
}
