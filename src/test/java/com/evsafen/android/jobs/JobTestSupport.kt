package com.evsafen.android.jobs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.google.android.material.navigation.NavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.StartAppTest
import com.evsafen.android.addedit.TaskAEActivity
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Helpers shared by the job tests: what a user does (tap, type, pick from menus and dialogs) and the activities it opens. */
object JobTestSupport {

    /**
     * Runs every task already due on the main looper. Robolectric's paused looper runs nothing
     * until it is told to.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the main looper's clock [millis] ahead and runs what falls due on the way.
     */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Robolectric's windows have no surface, so nothing draws by itself: this draws the activity's
     * window as the display would, frame by frame, for [millis] (animations run in draw, and the
     * FAB's drag reads the list's last canvas).
     */
    fun frames(activity: Activity, millis: Long = 600) {
        val root = activity.window.decorView
        // A window not yet laid out has a zero size. Bitmap.createBitmap throws on a zero width or
        // height, so each side is at least 1.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        // One frame per 20 ms step, so the default 600 ms draws 30 frames. Any [millis] under 20
        // draws none.
        for (i in 0 until millis / 20) {
            idleFor(20)
            root.draw(Canvas(bitmap))
        }
        // Runs what the last frame posted.
        idle()
    }

    fun drawerMenu(main: Activity) = main.findViewById<NavigationView>(R.id.nav_view).menu

    /** Picks a drawer item as a tap on it does. */
    fun pick(main: Activity, itemId: Int) {
        drawerMenu(main).performIdentifierAction(itemId, 0)
        idle()
    }

    /** A tap on the activity's FAB: a touch down and up at one place. */
    fun tapFab(main: Activity) {
        // Draws first, so the FAB is laid out and the list has a canvas before the touch.
        frames(main, 100)
        val fab = main.findViewById<View>(R.id.fab)
        val t = SystemClock.uptimeMillis()
        // Both events share the down time t, so they form one gesture. The up comes 50 ms later,
        // short enough for a tap. The point (10, 10) is within the FAB.
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
    }

    /** Follows the add/edit screen that [from] started, lets [fill] type into it, taps save and hands its result back. */
    fun <T : Activity> followAddEdit(from: Activity, type: Class<T>, fill: (T) -> Unit): T {
        // This takes the start off the queue, so a later call sees the next started activity.
        val started = shadowOf(from).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(type, started.intent).setup().get()
        idle()
        fill(screen)
        idle()
        // The save button is taken to be the last child of boxMenu. Reordering that menu changes
        // what gets tapped.
        screen.findViewById<View>(R.id.appBar).findViewById<LinearLayout>(R.id.boxMenu).let {
            it.getChildAt(it.childCount - 1).performClick()
        }
        idleFor(500)
        val shadow = shadowOf(screen)
        // An editor that stayed open hands nothing back to [from].
        if (screen.isFinishing)
            shadowOf(from).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent)
        idle()
        return screen
    }

    /** Adds a list through Manage lists: its FAB, the list screen, the name typed, save. */
    fun addList(main: MainActivity, name: String) {
        pick(main, R.id.nav_groups)
        tapFab(main)
        followAddEdit(main, com.evsafen.android.addedit.BoxAEActivity::class.java) {
            it.findViewById<EditText>(R.id.editName).setText(name)
        }
    }

    /**
     * Keeps the controller of each activity that opened() built, so returnResult can run it down
     * to destroy. returnResult also removes it.
     */
    private val controllers = HashMap<Activity, ActivityController<*>>()

    /** Opens the activity that [from] started for a result, as Android would. */
    fun <A : Activity> opened(from: Activity, type: Class<A>): A {
        // Peeks without taking, so the start stays queued for returnResult, which takes it.
        val started = shadowOf(from).peekNextStartedActivityForResult()
            ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        // Fails here, by name, when some other screen was started.
        check(started.intent.component!!.className == type.name) { "started ${started.intent.component}" }
        val controller = Robolectric.buildActivity(type, started.intent).setup()
        idle()
        controllers[controller.get()] = controller
        return controller.get()
    }

    /** Hands the result of a finished [child] back to [from], which started it, and ends the child. */
    fun returnResult(from: Activity, child: Activity) {
        check(child.isFinishing) { "${child.javaClass.simpleName} did not close" }
        val started = shadowOf(from).nextStartedActivityForResult
        // A child that opened() did not build has no controller, so its lifecycle is skipped.
        controllers.remove(child)?.pause()?.stop()?.destroy()
        idle()
        shadowOf(from).receiveResult(started.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    /** The row of the list on [activity] whose title reads [title]. */
    fun row(activity: Activity, title: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Only children already laid out are searched. Titles are compared with every U+2063
        // removed and trimmed.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row ->
            row.findViewById<TextView?>(R.id.title)?.text?.toString()?.replace("\u2063", "")?.trim() == title
        } ?: throw AssertionError("no row \"$title\" in ${StartAppTest.texts(list)}")
    }

    /** The titles of the task rows shown, in order. */
    fun rowTitles(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Hidden rows are dropped. Titles are cleaned as in row().
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.title) }
            .filter { it.isShown }.map { it.text.toString().replace("\u2063", "").trim() }
    }

    /** The root views of every window shown (activities, popups, dialogs), newest last. */
    fun windowRoots(): List<View> {
        // mViews is a hidden platform field, read by reflection. It lists one root per added
        // window.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return ArrayList(field.get(instance) as List<View>)
    }

    fun views(view: View): List<View> = when {
        // A view that is not VISIBLE hides its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    fun texts(): List<String> = windowRoots().flatMap { StartAppTest.texts(it) }

    /** Clicks the visible text [text] in the newest window that shows it (a list item, or the view or a clickable parent). */
    fun clickText(text: String) {
        // Searches newest window first, so a dialog's text wins over the same text beneath it.
        val view = windowRoots().reversed().asSequence()
            .flatMap { views(it).asSequence() }
            .firstOrNull { it is TextView && it.text.toString() == text }
            ?: throw AssertionError("no \"$text\" on screen: ${texts()}")
        var v: View = view
        while (true) {
            val parent = v.parent
            // An item of an AdapterView gets its click through performItemClick, with its position
            // and id.
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(v)
                parent.performItemClick(v, position, parent.getItemIdAtPosition(position))
                break
            }
            // Otherwise climbs to the first clickable ancestor. The window root is clicked when
            // none is found.
            if (v.isClickable || parent !is View) {
                v.performClick()
                break
            }
            v = parent
        }
        idle()
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog shown")

    /** Picks a date in the date picker shown and confirms it. */
    fun pickDate(year: Int, month0: Int, day: Int) {
        val dialog = latestDialog() as DatePickerDialog
        // month0 counts from 0, as DatePicker months do: 0 is January.
        dialog.datePicker.updateDate(year, month0, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun start(): MainActivity = StartAppTest.start() as MainActivity

    /** Adds a task on [main]'s screen: its FAB, the editor, the title typed, [fill] for more fields, Done. */
    fun addTask(main: Activity, title: String, fill: (TaskAEActivity) -> Unit = {}) {
        tapFab(main)
        val editor = opened(main, TaskAEActivity::class.java)
        editor.findViewById<EditText>(R.id.editName).setText(title)
        fill(editor)
        editor.findViewById<View>(R.id.fab).performClick()
        idle()
        returnResult(main, editor)
    }
}
