/*
 * Tests backup and restore of the app's realm. Export taps ExportImportActivity's button and
 * answers its create-document request with a file Uri; the dialog shown afterwards reports success
 * or failure. Import opens ImportActivity on the file with a VIEW intent, confirms its dialog, and
 * polls until the screen finishes or shows the failure dialog. Task titles are compared sorted, so
 * stored order plays no part. tearDown also closes and drops the realms cached in
 * RealmManager.mStore.
 */
package com.evsafen.android.jobs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.evsafen.android.AppTestRunner
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.StartAppTest
import com.evsafen.android.db.DataStorage
import com.evsafen.android.db.RealmManager
import com.evsafen.android.free.ExportImportActivity
import com.evsafen.android.free.ImportActivity
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Export of the realm to a .matter document, and its import from one. */
@RunWith(AppTestRunner::class)
class ExportImportJobTest {

    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() {
        stopKoin()
        // the realms RealmManager keeps for the app outlive the test's files directory
        RealmManager.mStore.values.forEach { it.close() }
        RealmManager.mStore.clear()
    }

    /**
     * Runs every task already posted to the main looper, but does not advance the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun titles(): List<String> = Realm.getDefaultInstance().use { realm ->
        DataStorage.getAllTasks(realm).map { it.title }.sorted()
    }

    /**
     * Reads the message of the newest dialog; it throws if that dialog is not an AlertDialog or
     * has no message view.
     */
    private fun dialogText(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    /** Exports through the screen into [target]; returns the export screen. */
    private fun export(target: File): Activity {
        val screen = Robolectric.buildActivity(ExportImportActivity::class.java).setup().get()
        screen.findViewById<android.view.View>(R.id.btnExport).performClick()
        idle()
        // Taking the started request consumes it; it must ask to create a document whose suggested
        // name ends in .matter.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".matter"))
        // The screen gets target back as if the user had picked it in the document picker.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        idle()
        return screen
    }

    /** Opens ImportActivity with [file], confirms, and waits until it is done. */
    private fun import(file: File): Activity {
        // The permission is granted before the activity is built, so its start-up does not stop to
        // ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val screen = Robolectric.buildActivity(ImportActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits at most 10 s of wall-clock time, until the screen is finishing or the failure
        // dialog is up. The sleep lets import work that runs off the main looper move on between
        // idles.
        val end = System.currentTimeMillis() + 10_000
        while (!screen.isFinishing && !(ShadowDialog.getLatestDialog()?.isShowing == true && dialogText() == screen.getString(R.string.info_text_import_failure_dialog))
                && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        idle()
        return screen
    }

    @Test
    fun exportThenImportBringsTheTasksBackAndABadFileKeepsTheData() {
        StartAppTest.start()
        val before = titles()
        assertTrue(before.isNotEmpty())

        val file = File(app.cacheDir, "backup.matter")
        export(file)
        assertEquals(app.getString(R.string.info_text_export_success_dialog), dialogText())
        assertTrue(file.length() > 0)

        // With every task deleted, the titles seen after the import can only have come from the
        // file.
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { DataStorage.deleteAllTasks(it) } }
        assertEquals(emptyList<String>(), titles())

        val screen = import(file)
        assertTrue(screen.isFinishing)
        // A successful import finishes the screen and starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(before, titles())

        // A file that is not a database must bring up the failure dialog. Confirming that dialog
        // closes the screen, and the tasks restored just before stay as they were.
        val bad = File(app.cacheDir, "bad.matter").apply { writeText("not a database") }
        val failed = import(bad)
        assertEquals(app.getString(R.string.info_text_import_failure_dialog), dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(failed.isFinishing)
        assertEquals(before, titles())
    }

    @Test
    fun aFailedCopyIsNotReportedAsSuccess() {
        StartAppTest.start()
        // temp.realm cannot be removed, so the copy fails
        File(app.filesDir, "temp.realm").apply { mkdirs() }.resolve("keep").writeText("x")
        // The export call itself returns as usual; only the dialog's text shows that the copy
        // failed.
        val file = File(app.cacheDir, "backup.matter")
        export(file)
        assertEquals(app.getString(R.string.info_text_export_failure_dialog), dialogText())
    }
}
