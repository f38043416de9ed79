/*
 * Tests the navigation drawer through MainActivity. The action bar's hamburger opens the drawer,
 * and picking Manage lists puts BoxesFragment in the fragment container. A list added there then
 * appears in the drawer after Inbox, and picking it switches the container to TasksInBoxFragment,
 * which shows the list's name. Each step is followed by idling or drawn frames, since nothing on
 * the main looper runs by itself. tearDown stops Koin so the next test's app start can start it
 * again.
 */
package com.evsafen.android.jobs

import android.view.Gravity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.evsafen.android.AppTestRunner
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.StartAppTest
import com.evsafen.android.boxes.BoxesFragment
import com.evsafen.android.jobs.JobTestSupport.drawerMenu
import com.evsafen.android.jobs.JobTestSupport.frames
import com.evsafen.android.jobs.JobTestSupport.pick
import com.evsafen.android.tasks.fragments.TasksInBoxFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job: the navigation drawer and the main screen's switching. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DrawerJobTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun addedListAppearsInTheDrawerAndOpensItsScreen() {
        val main = StartAppTest.start() as MainActivity
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)

        // The hamburger of the screen's action bar opens the drawer.
        main.findViewById<View>(R.id.hzHamburger).performClick()
        // Robolectric draws nothing on its own, so frames drives the drawer's opening animation
        // until isDrawerOpen can report it open.
        frames(main)
        assertTrue(drawer.isDrawerOpen(Gravity.START))

        pick(main, R.id.nav_groups)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is BoxesFragment)

        JobTestSupport.addList(main, "Errands")

        // Only items of the lists group are kept, minus the Manage lists entry that shares that
        // group, so the result holds just the user lists in menu order.
        val lists = drawerMenu(main).let { menu -> (0 until menu.size()).map { menu.getItem(it) } }
                .filter { it.groupId == R.id.nav_lists_group && it.itemId != R.id.nav_groups }
        assertEquals(listOf("Inbox", "Errands"), lists.map { it.title.toString() })

        // lists[1] is Errands, by the order the assertion above fixes.
        pick(main, lists[1].itemId)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is TasksInBoxFragment)
        assertTrue(StartAppTest.texts(main.window.decorView).contains("Errands"))
    }
}
