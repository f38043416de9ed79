/*
 * Wraps AppCompat alert dialogs as suspending calls: each function builds a dialog, shows it, and
 * suspends the caller until a button listener or the cancel listener resumes the continuation.
 * alert resolves to Unit whether OK is pressed or the dialog is cancelled. dialog resolves to true
 * for the positive button and false for the negative button or a cancel. Both functions tint their
 * buttons after showing the dialog.
 */
package com.evsafen.android.widgets.dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.evsafen.android.R
import com.evsafen.android.extensions.getResColor
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Suspends until the OK button is pressed or the dialog is cancelled. The positive-button and
 * cancel listeners each resume on their own path.
 */
suspend fun alert(context: Context, @StringRes message: Int) =
        suspendCoroutine<Unit> { continuation ->
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            builder.setPositiveButton(R.string.info_action_ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    // dismiss() closes the dialog without calling the cancel listener, so the
                    // continuation is resumed once; a second resume on a suspendCoroutine
                    // continuation would throw IllegalStateException.
                    dialogInterface.dismiss()
                    continuation.resume(Unit)
                }
            })
            // Back press or an outside tap cancels the dialog, which also counts as acknowledged.
            builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(dialogInterface: DialogInterface) {
                    continuation.resume(Unit)
                }
            })
            val alertDialog = builder.show()

            // getButton is called after show() because the dialog creates its buttons when it is
            // shown and returns null before that.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResColor(R.color.profile_link))
        }

/**
 * Same pattern as alert, but with caller-chosen labels and a Boolean answer; the negative button
 * and a cancel both give false, so the caller cannot tell them apart.
 */
suspend fun dialog(context: Context, message: String, @StringRes positiveText: Int, @StringRes negativeText: Int) =
        suspendCoroutine<Boolean> { continuation ->
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            builder.setCancelable(true)
            builder.setPositiveButton(positiveText, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    dialogInterface.dismiss()
                    continuation.resume(true)
                }
            })

            builder.setNegativeButton(negativeText, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    dialogInterface.dismiss()
                    continuation.resume(false)
                }
            })

            builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(dialogInterface: DialogInterface) {
                    dialogInterface.dismiss()
                    continuation.resume(false)
                }
            })


            val alertDialog = builder.show()
            // Both buttons exist only once show() has run, so the tinting must follow it.
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResColor(R.color.profile_link))
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResColor(R.color.profile_link))
        }
