package com.evsafen.android.jobs

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.StartAppTest
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the job tests do as a user: tap, type, pick from menus and dialogs, and follow activities. */
object TaskJobSupport {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The screen is drawn before a user can touch it (the lists keep their last canvas). */
    fun draw(activity: Activity) {
        val root = activity.window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    /** A tap on the FAB of the main screen (it reads touches, not clicks). */
    fun tapFab(main: Activity) {
        draw(main)
        val fab = main.findViewById<View>(R.id.fab)
        val t = SystemClock.uptimeMillis()
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
    }

    private val controllers = HashMap<Activity, ActivityController<*>>()

    /** Opens the activity that [from] started for a result, as Android would. */
    fun <A : Activity> opened(from: Activity, type: Class<A>): A {
        val started = shadowOf(from).peekNextStartedActivityForResult()
            ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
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
        controllers.remove(child)?.pause()?.stop()?.destroy()
        idle()
        shadowOf(from).receiveResult(started.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    /** The row of the list on [activity] whose title reads [title]. */
    fun row(activity: Activity, title: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row ->
            row.findViewById<TextView?>(R.id.title)?.text?.toString()?.replace("\u2063", "")?.trim() == title
        } ?: throw AssertionError("no row \"$title\" in ${StartAppTest.texts(list)}")
    }

    /** The titles of the task rows shown, in order. */
    fun rowTitles(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.title) }
            .filter { it.isShown }.map { it.text.toString().replace("\u2063", "").trim() }
    }

    /** The root views of every window shown (activities, popups, dialogs), newest last. */
    fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return ArrayList(field.get(instance) as List<View>)
    }

    fun views(view: View): List<View> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    fun texts(): List<String> = windowRoots().flatMap { StartAppTest.texts(it) }

    /** Clicks the visible text [text] in the newest window that shows it (a list item, or the view or a clickable parent). */
    fun clickText(text: String) {
        val view = windowRoots().reversed().asSequence()
            .flatMap { views(it).asSequence() }
            .firstOrNull { it is TextView && it.text.toString() == text }
            ?: throw AssertionError("no \"$text\" on screen: ${texts()}")
        var v: View = view
        while (true) {
            val parent = v.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(v)
                parent.performItemClick(v, position, parent.getItemIdAtPosition(position))
                break
            }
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
        dialog.datePicker.updateDate(year, month0, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun start(): MainActivity = StartAppTest.start() as MainActivity
}
