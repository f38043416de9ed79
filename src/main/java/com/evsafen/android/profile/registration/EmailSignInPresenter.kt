/*
 * Signs a user in with email and password. Empty fields are reported to the view and stop the
 * request; otherwise the call runs on the IO dispatcher while the view shows a refresh indicator.
 * Received content is passed to trySignIn as a SIGN_IN, and both error kinds show their message.
 */
package com.evsafen.android.profile.registration

import com.evsafen.android.extensions.doOnIo
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.utils.SignInType
import com.evsafen.network.core.ApiResult
import kotlinx.coroutines.Job

class EmailSignInPresenter: SignInPresenter<IEmailSignInView>() {

    /**
     * Kept so onDestroy can cancel a request that is still running.
     */
    private var signInJob: Job? = null

    override fun onDestroy() {
        signInJob?.cancel()
        super.onDestroy()
    }

    fun signIn(email: String, password: String) {

        if (!validation(email, password)) return

        view?.setRefreshing(true)
        signInJob = uiCoroutine {
            val result = doOnIo { loginApi.signIn(email, password) }
            // Turned off before the result is examined, so it clears on every completed outcome.
            view?.setRefreshing(false)
            when (result) {
                is ApiResult.Received.Content -> {
                    trySignIn(result.content, SignInType.SIGN_IN)
                }
                is ApiResult.Received.Error -> {
                    view?.showError(result.message)
                }
                is ApiResult.Failure -> {
                    view?.showError(result.message)
                }
            }
        }
        // A sign-in that ends with an exception or cancellation leaves no session behind
        signInJob?.invokeOnCompletion {
            if (it != null) loginApi.signOut()
        }
    }

    private fun validation(email: String, password: String): Boolean {
        // No early return, so an empty email and an empty password each get their own error
        // message.
        var validation = true
        if (email.isEmpty()) {
            view?.showEmailErrorMessage()
            validation = false
        }
        if (password.isEmpty()) {
            view?.showPasswordErrorMessage()
            validation = false
        }

        return validation
    }



}
