/*
 * Base activity for sign-in screens that implements the shared view callbacks. It finishes with a
 * result code for the caller, forwards result 106 from request 21, and shows errors as alerts. The
 * confirmation dialog is guarded by a DialogUtils block on AlertDialog and a modal flag on
 * updateBlock. Both are set while the dialog is open and cleared by onConfirmationDialogAction
 * before the chosen callback runs.
 */
package com.evsafen.android.profile.registration

import android.content.DialogInterface
import android.content.Intent
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.evsafen.android.R
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.profile.MvpActivity
import com.evsafen.android.services.IUpdateBlock
import com.evsafen.android.utils.DialogUtils
import com.evsafen.android.utils.Utils
import org.koin.android.ext.android.inject

abstract class SignInActivity<I : ISignInView, T : SignInPresenter<I>>(
        @LayoutRes layoutId: Int,
        @StringRes titleId: Int
) : MvpActivity<I, T>(layoutId, titleId), ISignInView {

    val updateBlock: IUpdateBlock by inject()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass a successful sign-in from the code entry screen back to the caller
        if (requestCode == 21 && resultCode == 106) {
            setResult(106)
            finish()
        }
        // super still runs for every result, including after finish has been called.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun logOut() {
    }

    override fun showJoin() {
        // Goes back to the previous screen rather than starting a new one.
        onBackPressed()
    }

    override fun showToday() {
        // Finishes with 105, a different code from the 106 forwarded in onActivityResult.
        setResult(105)
        finish()
    }

    override fun showError(message: String?) {
        Utils.alert(this, message)
    }

    /**
     * Returns as soon as the dialog is shown. The button listeners are not suspending, so each
     * callback runs later in its own uiCoroutine.
     */
    override suspend fun showConfirmationSignInDialog(
            onConfirmed: suspend () -> Unit,
            onRefuse: suspend () -> Unit
    ) {
        // If an AlertDialog is already blocked, the sign-in is refused at once instead of stacking
        // a second dialog.
        if (DialogUtils.isDialogBlocked(AlertDialog::class.java)) {
            onRefuse()
            return
        }
        DialogUtils.blockDialog(AlertDialog::class.java, true)
        updateBlock.modal.signInConfirmationDialog = true

        AlertDialog.Builder(this).apply {
            setMessage(getString(R.string.info_text_confirm_sign_in))
            // Not cancelable, so the flags set above are cleared only through one of the two
            // buttons.
            setCancelable(false)
            setNegativeButton(R.string.info_action_cancel) { dialogInterface, _ ->
                onConfirmationDialogAction(dialogInterface) { uiCoroutine { onRefuse() } }
            }
            setPositiveButton(R.string.info_action_continue) { dialogInterface, _ ->
                onConfirmationDialogAction(dialogInterface) { uiCoroutine { onConfirmed() } }
            }
        }.create().show()
    }

    /**
     * Clears both flags and dismisses before running the action, so an action that opens another
     * confirmation dialog is not refused by the block.
     */
    fun onConfirmationDialogAction(dialogInterface: DialogInterface, action: () -> Unit) {
        updateBlock.modal.signInConfirmationDialog = false
        DialogUtils.blockDialog(AlertDialog::class.java, false)
        dialogInterface.dismiss()
        action()
    }
}
