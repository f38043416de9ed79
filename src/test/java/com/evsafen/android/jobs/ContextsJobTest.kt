package com.evsafen.android.jobs

import android.app.Application
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.evsafen.android.AppTestRunner
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.StartAppTest
import com.evsafen.android.addedit.ConditionAEActivity
import com.evsafen.android.addedit.ContextAEActivity
import com.evsafen.android.jobs.JobTestSupport.clickText
import com.evsafen.android.jobs.JobTestSupport.idle
import com.evsafen.android.jobs.JobTestSupport.latestDialog
import com.evsafen.android.jobs.JobTestSupport.opened
import com.evsafen.android.jobs.JobTestSupport.pick
import com.evsafen.android.jobs.JobTestSupport.returnResult
import com.evsafen.android.jobs.JobTestSupport.row
import com.evsafen.android.jobs.JobTestSupport.rowTitles
import com.evsafen.android.jobs.JobTestSupport.tapFab
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.services.BackgroundService
import com.evsafen.android.services.ContextChecker
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Collections
import java.util.Locale

/**
 * An automatic context active on today's weekday only, and a task with it; the context
 * switches off when its condition is moved to another day, and the task with it.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ContextsJobTest {

    /**
     * Null until the test builds the service; tearDown destroys it only when set.
     */
    private var service: ServiceController<BackgroundService>? = null

    /** The ids of the contexts ContextChecker reported as switched. */
    private val switched: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * EventBus delivers on the posting thread by default, which may be the service's worker, so
     * the list is synchronized.
     */
    @Subscribe
    fun onContextChanged(event: ContextChecker.ContextChangedEvent) {
        // A context switched twice is listed twice; the test only asks whether its id is present.
        switched += event.id
    }

    @After
    fun tearDown() {
        // The default EventBus is process-wide; a registration left behind would reach the next
        // test.
        EventBus.getDefault().unregister(this)
        service?.let {
            // onDestroy stops the worker's loop; it ends after its current second
            it.destroy()
            // Longer than one tick, so the worker has left its loop before Koin is stopped below.
            Thread.sleep(1200)
        }
        // Koin is global; a later test's start would find it still running otherwise.
        stopKoin()
    }

    /**
     * A detached copy, so it stays readable after use() closes the realm; !! fails the test when
     * no context has that name.
     */
    private fun stored(name: String): ContextEntity = Realm.getDefaultInstance().use { realm ->
        realm.copyFromRealm(realm.where(ContextEntity::class.java).equalTo("name", name).findFirst()!!)
    }

    /** Idles the main looper until [done] holds, while BackgroundService's worker ticks (once a second). */
    private fun await(what: String, done: () -> Boolean) {
        // Five seconds cover several of the worker's one-second ticks.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // The sleep lets the worker run; idle() then runs what it posted to the main looper.
            Thread.sleep(50)
            idle()
        }
    }

    /** The Manage contexts row of [name]: its title, and what its activation button tells. */
    private fun contextRow(main: MainActivity, name: String): View {
        // Only rows laid out on screen are children, so the row must be visible.
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull {
            // The title is shown with an "@" prefix, stripped before comparing.
            it.findViewById<TextView?>(R.id.tvTitle)?.text?.toString()?.removePrefix("@") == name
        } ?: throw AssertionError("no context row $name in ${StartAppTest.texts(list)}")
    }

    /**
     * In the default locale, as the day screens print it; the asserts compare these exact strings.
     */
    private fun dayName(date: LocalDate) = date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())

    @Test
    fun aContextOnTodaysWeekdayOnlyRulesItsTask() {
        val main = JobTestSupport.start()
        // Registered before the service is built, so no switch event can come before the
        // subscriber.
        EventBus.getDefault().register(this)

        // BackgroundService as MainActivity starts it: an IntentService whose worker thread
        // builds the checkers and ticks them once a second.
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric only records started services; the last intent MainActivity sent for
        // BackgroundService is replayed by hand (flags 0, startId 1).
        val serviceIntent = shadowOf(app).allStartedServices.last { it.component?.className == BackgroundService::class.java.name }
        service = Robolectric.buildService(BackgroundService::class.java, serviceIntent).create().startCommand(0, 1)
        // The checker is built on the worker thread, so its field is set some time after
        // startCommand.
        await("the context checker") { BackgroundService.contextChecker != null }

        val today = dayName(LocalDate.now())
        // Always a different name from today, as weekdays repeat only every seven days.
        val tomorrow = dayName(LocalDate.now().plusDays(1))

        // Manage contexts: the FAB opens a new context, automatic by default.
        pick(main, R.id.nav_contexts)
        tapFab(main)
        val contextScreen = opened(main, ContextAEActivity::class.java)
        contextScreen.findViewById<EditText>(R.id.et_title).setText("office")
        idle()
        assertTrue(JobTestSupport.texts().toString(), JobTestSupport.texts().contains(contextScreen.getString(R.string.info_action_automatic)))

        // Add condition: the type menu, then the day-of-the-week screen, preset to today.
        clickText(contextScreen.getString(R.string.info_action_add_condition))
        clickText(contextScreen.getString(R.string.info_text_condition_day_of_the_week))
        var conditionScreen = opened(contextScreen, ConditionAEActivity::class.java)
        // A new day-of-the-week condition comes preset to today.
        assertEquals(today, conditionScreen.findViewById<TextView>(R.id.infoTextView).text.toString())
        conditionScreen.findViewById<View>(R.id.fab).performClick()
        idle()
        returnResult(contextScreen, conditionScreen)
        assertTrue(JobTestSupport.texts().toString(), JobTestSupport.texts().contains(today))
        contextScreen.findViewById<View>(R.id.fab).performClick()
        idle()
        returnResult(main, contextScreen)

        val office = stored("office")
        assertFalse(office.manualMode)
        assertTrue(office.isActive)
        // The description is filled only once the row is bound, so the test waits for it before
        // comparing.
        await("the context row") { contextRow(main, "office").findViewById<View>(R.id.hzActive).contentDescription != null }
        // Same string as after the switch below, where only the first argument turns false.
        assertEquals(main.getString(R.string.info_text_context_active_auto_description, true, true),
                contextRow(main, "office").findViewById<View>(R.id.hzActive).contentDescription)

        // A task with the context, through the editor's contexts field.
        pick(main, R.id.nav_by_day)
        JobTestSupport.addTask(main, "Call Bob") { editor ->
            editor.findViewById<View>(R.id.moreFields).performClick()
            idle()
            clickText(editor.getString(R.string.menu_field_contexts))
            clickText("@office")
            (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }

        Realm.getDefaultInstance().use { realm ->
            val task = realm.where(TaskEntity::class.java).equalTo("title", "Call Bob").findFirst()!!
            // Exactly one context, the new one.
            assertEquals(listOf(office.id()), task.contexts.map { it.id() })
        }
        // Today shows it as any other task.
        assertEquals(1f, row(main, "Call Bob").findViewById<View>(R.id.title).alpha)

        // The condition moved to tomorrow: a tap on the context, on its condition, the day picker.
        pick(main, R.id.nav_contexts)
        Thread.sleep(500) // a second open of one screen within 500 ms is taken as a double tap
        // A tap on the row's element area opens the context editor.
        contextRow(main, "office").findViewById<View>(R.id.hzElement).performClick()
        idle()
        val editScreen = opened(main, ContextAEActivity::class.java)
        // The condition is listed under its day name.
        clickText(today)
        conditionScreen = opened(editScreen, ConditionAEActivity::class.java)
        conditionScreen.findViewById<View>(R.id.infoTextView).performClick()
        idle()
        // The picker toggles days: today off, then tomorrow on, leaving tomorrow alone as the
        // assert below shows.
        clickText(today)
        clickText(tomorrow)
        (latestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(tomorrow, conditionScreen.findViewById<TextView>(R.id.infoTextView).text.toString())
        conditionScreen.findViewById<View>(R.id.fab).performClick()
        idle()
        returnResult(editScreen, conditionScreen)
        assertTrue(JobTestSupport.texts().toString(), JobTestSupport.texts().contains(tomorrow))
        editScreen.findViewById<View>(R.id.fab).performClick()
        idle()
        returnResult(main, editScreen)

        // The checker switches the context off and says so; its row tells it.
        await("the switch") { switched.contains(office.id()) }
        // Frames let the list rebind after the switch.
        JobTestSupport.frames(main, 100)
        assertFalse(stored("office").isActive)
        assertEquals(main.getString(R.string.info_text_context_active_auto_description, false, true),
                contextRow(main, "office").findViewById<View>(R.id.hzActive).contentDescription)

        // Today (now) hides the task; all tasks show it ghosted.
        pick(main, R.id.nav_by_day)
        JobTestSupport.frames(main, 100)
        assertFalse(rowTitles(main).toString(), rowTitles(main).contains("Call Bob"))
        pick(main, R.id.nav_all)
        JobTestSupport.frames(main, 100)
        // A task whose context is off is drawn at 0.38 alpha instead of 1.
        assertEquals(0.38f, row(main, "Call Bob").findViewById<View>(R.id.title).alpha)
    }
}
