/*
 * Shows a delete or cancel confirmation as a suspending call that resumes with Success for the
 * delete button and with Cancel for the cancel button, a back press or an outside touch. A
 * DialogUtils block keyed on the AlertDialog.Builder class keeps a second one from opening, and
 * the injected update block's modal.deletionDialog flag is true while one is shown. All three
 * listeners go through close, which undoes both.
 */
package com.evsafen.android.widgets.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.evsafen.android.R
import com.evsafen.android.services.IUpdateBlock
import com.evsafen.android.utils.DialogUtils
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.koin.core.KoinComponent
import org.koin.core.inject

class CoroutineDeletionDialog(val context: Context) : KoinComponent {

    /**
     * Injected through Koin; only its modal.deletionDialog flag is used, set in show and cleared
     * in close.
     */
    val updateBlock: IUpdateBlock by inject()

    sealed class Result {
        object Success : Result()
        object Cancel : Result()
    }

    /**
     * Every path resumes the continuation; the blocked branch does so at once, before any dialog
     * is built.
     */
    suspend fun show(message: String): Result = suspendCoroutine { continuation ->
        AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(true)
                .also { builder ->
                    // A dialog of this kind is already open, so this one counts as cancelled
                    if (DialogUtils.isDialogBlocked(builder::class.java)) {
                        continuation.resume(Result.Cancel)
                    } else {
                        // Taken before the dialog is created, so a second call made while this one
                        // is open takes the Cancel branch above.
                        DialogUtils.blockDialog(builder::class.java, true)
                        updateBlock.modal.deletionDialog = true
                        builder.setPositiveButton(R.string.info_action_delete) { dialog, _ ->
                            close(builder, dialog)
                            continuation.resume(Result.Success)
                        }.setNegativeButton(R.string.info_action_cancel) { dialog, _ ->
                            close(builder, dialog)
                            continuation.resume(Result.Cancel)
                        }.setOnCancelListener { dialog ->
                            close(builder, dialog)
                            continuation.resume(Result.Cancel)
                        }.create().show()
                    }
                }
    }

    /**
     * Must run on each exit so the next show call is not turned away by the block taken in show;
     * it also lifts the swipe block.
     */
    fun close(builder: AlertDialog.Builder, dialog: DialogInterface) {
        updateBlock.modal.deletionDialog = false
        dialog.dismiss()
        DialogUtils.blockDialog(builder::class.java, false)
        DialogUtils.blockSwipe(false)
    }
}
