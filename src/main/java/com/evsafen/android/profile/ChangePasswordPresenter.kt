/*
 * Validates the change-password form and, only when it passes, calls the account API through
 * doOnIo inside a uiCoroutine. On success it closes the view, and on an error or failure it shows
 * the result message. The job is stored so that onDestroy can cancel a request that is still
 * running.
 */
package com.evsafen.android.profile

import com.evsafen.android.extensions.doOnIo
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.network.ISignInStorage
import com.evsafen.network.api.AccountApi
import com.evsafen.network.core.ApiResult
import kotlinx.coroutines.Job
import org.koin.core.inject

class ChangePasswordPresenter : MvpPresenter<IChangePasswordView>() {

    val accountApi: AccountApi by inject()
    val signInStorage: ISignInStorage by inject()

    /**
     * Holds only the latest request, so calling changePassword twice leaves just the second one
     * cancellable.
     */
    private var changePasswordJob: Job? = null

    fun getAskOldPassword(): Boolean {
        // With no stored account this gives false, so the current password is not required.
        return signInStorage.readAccount()?.isPasswordPresent ?: false
    }

    override fun onDestroy() {
        changePasswordJob?.cancel()
    }

    fun changePassword(currentPassword: String, newPassword: String, confirmPassword: String) {
        // Invalid input returns before any job starts, so no request is sent.
        if (!validate(currentPassword, newPassword, confirmPassword)) return
        changePasswordJob = uiCoroutine {
            when (val result = doOnIo { accountApi.changePassword(currentPassword, newPassword) }) {
                is ApiResult.Received.Content -> view?.close()
                is ApiResult.Received.Error -> view?.showError(result.message)
                is ApiResult.Failure -> view?.showError(result.message)
            }
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so the view can show several
     * errors at once.
     */
    fun validate(currentPassword: String, newPassword: String, confirmPassword: String): Boolean {
        var isValid = true
        if (getAskOldPassword() && currentPassword.isEmpty()) {
            view?.showErrorEmptyCurrentPassword()
            isValid = false
        }
        if (newPassword.isEmpty()) {
            view?.showErrorEmptyNewPassword()
            isValid = false
        }
        if (confirmPassword.isEmpty()) {
            view?.showErrorEmptyConfirmPassword()
            isValid = false
        }
        when {
            // The mismatch is only reported when the confirmation is not empty. For example, "abc"
            // against "abd" shows the mismatch error, but an empty confirmation shows only the
            // empty-field error.
            confirmPassword.isNotEmpty() && newPassword != confirmPassword -> {
                view?.showErrorInvalidConfirmPassword()
                isValid = false
            }
            else -> Unit
        }
        return isValid
    }
}
