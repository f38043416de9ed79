/*
 * Handles a file opened into the app. The activity asks the user to confirm, requests storage-read
 * permission, and then replaces the local document with the file's content while a progress dialog
 * is shown. onCreate takes the intent's data URI and passes it to handleImport, which drives the
 * whole flow from the confirm dialog's OK button inside a UI coroutine. doWithProgressDialog wraps
 * the suspending import. importErrorDialog suspends until the user acknowledges a failure, and
 * only then does the activity finish. On success the task is cleared and MainActivity starts
 * fresh.
 */
package com.evsafen.android.free

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.evsafen.android.MainActivity
import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.permissions.IPermissionManager
import com.evsafen.android.permissions.PermissionManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

class ImportActivity : PermissionsHandleActivity() {

    /**
     * Created with this activity during construction; handleImport uses it to gate the import on
     * storage-read permission.
     */
    val permissionManager: IPermissionManager = PermissionManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import)
        // Without a data URI there is nothing to import, so the activity closes at once.
        val fileUri = intent?.data
        if(fileUri != null) {
            handleImport(fileUri)
        } else {
            finish()
        }
    }

    fun handleImport(fileUri: Uri) {
        val builder = AlertDialog.Builder(this)
        // The dialog is not cancelable, so the user must pick OK or Cancel, and both paths end by
        // finishing the activity.
        builder.setCancelable(false)
        builder.setMessage(R.string.info_text_import_dialog)
        builder.setPositiveButton(R.string.info_action_ok, object: DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.cancel()
                uiCoroutine {
                    val activity = this@ImportActivity
                    // Suspends until the permission flow completes; a false result closes the
                    // activity before the local document is touched.
                    if(!permissionManager.permissionGateway(
                                    setOf(CrossPlatformPermission.READ_STORAGE),
                            getResString(R.string.info_text_import_permission_intro),
                            getResString(R.string.info_text_import_permission_not_now),
                    )) {
                        finish()
                        return@uiCoroutine
                    }

                    // changeLocalDocument does its work on the IO dispatcher, so the progress
                    // dialog stays live on the UI thread while this suspends.
                    val result = activity.doWithProgressDialog {
                        activity.changeLocalDocument(fileUri)
                    }
                    when(result) {
                        is ImportResult.Success -> {
                            this@ImportActivity.finish()
                            // CLEAR_TASK together with NEW_TASK removes every activity in the task
                            // before MainActivity starts on the imported data.
                            activity.startActivity(Intent(this@ImportActivity, MainActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            })
                        }
                        is ImportResult.Error -> {
                            Timber.e(result.throwable)
                            // Suspends until OK is tapped on the failure dialog, so finish runs
                            // only after the user has seen the error.
                            activity.importErrorDialog()
                            this@ImportActivity.finish()
                        }
                    }
                }
            }
        })
        builder.setNegativeButton(R.string.info_action_cancel, object: DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.cancel()
                finish()
            }
        })
        val dialog = builder.show()
        // The buttons only exist once show() has run, so the colours are applied after it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResColor(R.color.profile_link))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResColor(R.color.profile_link))
    }

    /**
     * Shows the dialog, awaits the block, dismisses the dialog and returns the block's value
     * unchanged.
     */
    suspend fun <T> doWithProgressDialog(block: suspend () -> T): T {
        val progressDialog = createProgressDialog()
        progressDialog.show()
        val result = block()
        progressDialog.dismiss()
        return result
    }

    fun createProgressDialog(): AlertDialog {
        val progressBar = ProgressBar(
                this,
                null,
                android.R.attr.progressBarStyleHorizontal
        )
        // The import reports no progress amount, so the bar runs without an end point.
        progressBar.isIndeterminate = true
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.info_text_import_progress)
        builder.setView(progressBar)
        // Returned unshown, so the caller controls when it appears.
        return builder.create()
    }

    /**
     * The continuation is resumed only from the OK click, and the dialog is not cancelable, so OK
     * is the only way the caller continues.
     */
    suspend fun importErrorDialog() = suspendCoroutine<Unit> { continuation ->
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage(R.string.info_text_import_failure_dialog)
        builder.setPositiveButton(R.string.info_action_ok, object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                continuation.resume(Unit)
            }
        })
        val dialog = builder.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResColor(R.color.profile_link))
    }

}
