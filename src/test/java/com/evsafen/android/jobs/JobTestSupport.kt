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

/** Helpers shared by the job tests: drive MainActivity's drawer, its FAB and the add/edit screens. */
object JobTestSupport {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Robolectric's windows have no surface, so nothing draws by itself: this draws the activity's
     * window as the display would, frame by frame, for [millis] (animations run in draw, and the
     * FAB's drag reads the list's last canvas).
     */
    fun frames(activity: Activity, millis: Long = 600) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        for (i in 0 until millis / 20) {
            idleFor(20)
            root.draw(Canvas(bitmap))
        }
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
        frames(main, 100)
        val fab = main.findViewById<View>(R.id.fab)
        val t = SystemClock.uptimeMillis()
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
    }

    /** Follows the add/edit screen that [from] started, lets [fill] type into it, taps save and hands its result back. */
    fun <T : Activity> followAddEdit(from: Activity, type: Class<T>, fill: (T) -> Unit): T {
        val started = shadowOf(from).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(type, started.intent).setup().get()
        idle()
        fill(screen)
        idle()
        screen.findViewById<View>(R.id.appBar).findViewById<LinearLayout>(R.id.boxMenu).let {
            it.getChildAt(it.childCount - 1).performClick()
        }
        idleFor(500)
        val shadow = shadowOf(screen)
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
}
