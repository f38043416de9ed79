/*
 * Drives the app from its launcher activity to the first screen it settles on and checks that
 * screen. start builds each activity the previous one launched until none launches another, texts
 * gathers the visible non-blank texts of that screen's view tree, and save renders it to a PNG.
 * tearDown stops Koin after every test, so the next test's start-up can start it again.
 */
package com.evsafen.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start: the Application from the manifest (with the manifest's providers, see AppTestRunner),
 * then the launcher activity of the manifest, followed through the activities it starts, as Android
 * does. Prints the texts on the screen reached and saves it as target/start-screen.png.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun startShowsTodayWithTheDefaultList() {
        // The result is the last activity in the chain, not the launcher one.
        val screen = start()

        assertTrue(screen is MainActivity)
        val texts = texts(screen.window.decorView)
        println("Screen ${screen.javaClass.simpleName}:\n" + texts.joinToString("\n") { "  $it" })
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory does not exist there.
        save(screen, File("target/start-screen.png"))

        // getString resolves in the activity's own configuration, so the text matches whatever the
        // qualifiers select.
        assertTrue(texts.contains(screen.getString(R.string.info_title_today)))
        // Exactly one list must exist after a first start; use closes the Realm instance again.
        io.realm.Realm.getDefaultInstance().use { assertEquals(1, com.evsafen.android.db.DataStorage.getAllBoxes(it).size) }
    }

    companion object {
        /** Launches the manifest's launcher activity and follows each activity it starts. */
        fun start(): Activity {
            val context = ApplicationProvider.getApplicationContext<Context>()
            // Null when the manifest declares no launcher activity; then the loop never runs and
            // the final activity!! throws.
            var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
            var activity: Activity? = null
            while (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                // setup() takes the activity through create, start, resume and making it visible.
                activity = Robolectric.buildActivity(type, intent).setup().get()
                // Runs work posted to the main looper, so an activity started from posted code is
                // recorded before it is looked for.
                shadowOf(Looper.getMainLooper()).idle()
                // nextStartedActivity removes the intent it returns; null ends the chain.
                intent = shadowOf(activity).nextStartedActivity
            }
            return activity!!
        }

        /**
         * A view that is not VISIBLE hides its whole subtree: a visible layout holding a visible
         * "Today" and a GONE "x" yields ["Today"].
         */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun save(activity: Activity, file: File) {
            val root = activity.window.decorView
            // The size comes from the laid-out decor view; createBitmap throws if either side is
            // 0.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality of 100 has no effect.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
