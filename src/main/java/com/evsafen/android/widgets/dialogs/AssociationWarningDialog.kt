/*
 * Asks the user to confirm or decline, suspending until they answer. The OK button resumes with
 * true, while Cancel, a back press or an outside tap resumes with false. The dialog is built,
 * shown and its two buttons tinted in one step, so the caller only sees the Boolean.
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

suspend fun showAssociationWarningDialog(context: Context, @StringRes message: Int) =
        suspendCoroutine<Boolean> { continuation ->
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            builder.setCancelable(true)
            builder.setPositiveButton(R.string.info_action_ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    // A click dismisses rather than cancels, so the cancel listener does not also
                    // fire and resume this continuation a second time.
                    dialogInterface.dismiss()
                    continuation.resume(true)
                }
            })

            builder.setNegativeButton(R.string.info_action_cancel, object : DialogInterface.OnClickListener {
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
            // Tinted after show(), when getButton no longer returns null.
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResColor(R.color.profile_link))
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResColor(R.color.profile_link))
        }
