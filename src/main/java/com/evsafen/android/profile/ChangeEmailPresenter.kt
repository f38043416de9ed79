/*
 * Shows the stored account's email when the presenter is created and submits an email change for
 * the signed-in account. changeEmail first checks the input against the stored account, then calls
 * the account API on the IO dispatcher inside a UI coroutine and passes the result to the view.
 * The request job is kept so that onDestroy can cancel it.
 */
package com.evsafen.android.profile

import com.evsafen.android.extensions.doOnIo
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.network.ISignInStorage
import com.evsafen.network.api.AccountApi
import com.evsafen.network.core.ApiResult
import kotlinx.coroutines.Job

class ChangeEmailPresenter : MvpPresenter<IChangeEmailView>() {
    /**
     * Set by changeEmail and cancelled in onDestroy, so a reply that arrives after the screen is
     * gone is not delivered.
     */
    private var changeEmailJob: Job? = null

    val signInStorage: ISignInStorage by getKoin().rootScope.inject()
    val accountApi: AccountApi by getKoin().rootScope.inject()

    override fun onCreate() {
        fetchData()
    }

    override fun onDestroy() {
        changeEmailJob?.cancel()
    }

    fun fetchData() {
        signInStorage.readAccount()?.let {
            view?.showEmail(it.email)
        }
    }

    fun changeEmail(email: String, password: String) {
        if (!validate(email, password)) return

        // doOnIo runs the network call off the UI thread, and the result is handled back in this
        // coroutine. Content closes the screen, and both error kinds show their message.
        changeEmailJob = uiCoroutine {
            val result = doOnIo { accountApi.changeEmail(email, password) }
            when (result) {
                is ApiResult.Received.Content -> view?.close()
                is ApiResult.Received.Error -> view?.showError(result.message)
                is ApiResult.Failure -> {
                    view?.showError(result.message)
                }
            }
        }
    }

    fun validate(newEmail: String, currentPassword: String): Boolean {
        // With no stored account, validate returns false without showing any error, so changeEmail
        // does nothing.
        val account = signInStorage.readAccount()
        account?.let {
            // The current password is only required when the account has one; a social sign-in
            // account may have an email but no password
            val userHasPassword = account.isPasswordPresent

            // Both checks always run, so that several errors can show at once. For example, an
            // empty email plus an empty password on a password account shows both errors and
            // returns false.
            var isValid = true
            if (currentPassword.isEmpty() && userHasPassword) {
                view?.showEmptyPasswordError()
                isValid = false
            }
            if (newEmail.isEmpty()) {
                view?.showEmptyEmailError()
                isValid = false
            }
            return isValid
        }
        return false
    }
}
