/*
 * Checks the storage-permission gateway that an import passes through. startImport opens
 * ImportActivity for a file that does not exist, confirms the import question and returns the
 * activity. With the permission denied, the pre-permission dialog appears, and its grant button
 * makes the activity request the permission. The test delivers a granted result by hand, sees the
 * import go on and fail, and closes the failure alert. It then clears the stored statuses and
 * answers a second request with a denial, which is recorded as PERMISSION_DENIED. A third import
 * then shows an alert offering to open settings or dismiss. The realms cached in RealmManager are
 * forgotten before the test and Koin is stopped after it.
 */
package com.evsafen.android.jobs

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.widget.Button
import com.evsafen.android.AppTestRunner
import com.evsafen.android.R
import com.evsafen.android.StartAppTest
import com.evsafen.android.db.RealmManager
import com.evsafen.android.free.ImportActivity
import com.evsafen.android.permissions.PermissionStatusStorage
import com.evsafen.android.widgets.dialogs.PrePermissionDialog
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The import needs the storage permission and goes through the permission gateway. */
@RunWith(AppTestRunner::class)
class PermissionGatewayJobTest {

    /**
     * This is the only permission the test grants, denies or asks about.
     */
    private val storage = Manifest.permission.READ_EXTERNAL_STORAGE

    /** Realms that an earlier test's screens left open in RealmManager belong to that test's app. */
    @Before
    fun forgetEarlierRealms() = RealmManager.mStore.clear()

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun texts(dialog: Dialog) = StartAppTest.texts(dialog.window!!.decorView)

    /** Opens the import of a file and confirms it: the gateway for the storage permission runs. */
    private fun startImport(): ImportActivity {
        // The path points at no file, so the import that follows fails.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("file:///nowhere/backup.matter"))
        // setClass makes the intent explicit for ImportActivity while keeping the file URI as its
        // data.
        intent.setClass(RuntimeEnvironment.getApplication(), ImportActivity::class.java)
        val activity = Robolectric.buildActivity(ImportActivity::class.java, intent).setup().get()
        idle()
        val question = RuntimeEnvironment.getApplication().getString(R.string.info_text_import_dialog)
        // Dialogs shown in earlier steps stay in getShownDialogs, so the dialog is picked by being
        // shown and by its question text. A dialog that is not an appcompat AlertDialog throws on
        // the cast.
        val confirm = ShadowDialog.getShownDialogs().last { it.isShowing && texts(it).contains(question) } as androidx.appcompat.app.AlertDialog
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return activity
    }

    @Test
    fun grantingGoesOnAndADenialLeadsToTheDeniedAlert() {
        val app = RuntimeEnvironment.getApplication()
        // Starting denied makes the gateway ask, first with the pre-permission dialog.
        shadowOf(app).denyPermissions(storage)
        var activity = startImport()

        // Pre-permission dialog, then the system request
        val pre = ShadowDialog.getLatestDialog()
        assertTrue(pre is PrePermissionDialog)
        assertTrue(texts(pre).any { it.contains("storage") })
        pre.findViewById<Button>(R.id.grant).performClick()
        idle()
        // The activity's last request supplies both the permissions it asked for and the code that
        // the result must carry.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(storage), request.requestedPermissions.toList())

        // Granted: the import goes on (its progress or its result shows)
        shadowOf(app).grantPermissions(storage)
        // The grant is delivered by hand with the request's own code, as the system prompt would
        // deliver it.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        val importTexts = listOf(app.getString(R.string.info_text_import_progress), app.getString(R.string.info_text_import_failure_dialog))
        // Either text is accepted, because the progress dialog may already have given way to the
        // failure alert.
        assertTrue(ShadowDialog.getShownDialogs().any { d -> texts(d).any { it in importTexts } })
        // The import of the missing file fails; its failure alert closes this first import
        val failure = app.getString(R.string.info_text_import_failure_dialog)
        // Waits up to 5 s for the failure alert. If none appears, failed stays null and the cast
        // below throws.
        val end = System.currentTimeMillis() + 5000
        var failed: Dialog? = null
        while (failed == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
            failed = ShadowDialog.getShownDialogs().firstOrNull { d -> d.isShowing && texts(d).contains(failure) }
        }
        (failed as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)

        // Another time the user refuses at the system prompt; the next import shows the denied alert
        shadowOf(app).denyPermissions(storage)
        // Clearing the stored statuses makes this round start with no recorded answer.
        PermissionStatusStorage.storage.edit().clear().commit()
        activity = startImport()
        (ShadowDialog.getShownDialogs().last { it is PrePermissionDialog && it.isShowing }).findViewById<Button>(R.id.grant).performClick()
        idle()
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // The refusal from the system prompt is stored as the permission's status.
        assertEquals(PackageManager.PERMISSION_DENIED, PermissionStatusStorage.getPermissionStatus(storage))

        activity = startImport()
        val openSettings = app.getString(R.string.info_action_open_settings)
        // With the stored denial, the import shows the alert with the open-settings action instead
        // of the pre-permission dialog.
        val denied = ShadowDialog.getShownDialogs().last { it.isShowing && texts(it).contains(openSettings) }
        // That alert is a framework AlertDialog, not the appcompat one used for the import
        // question.
        assertTrue(denied is android.app.AlertDialog)
        assertTrue(texts(denied).contains(app.getString(R.string.info_action_dismiss)))
    }
}
