/*
 * Registers a new account by email and then signs in to Realm sync. createAccount first validates
 * the four form fields, then in a UI coroutine calls the registration API through doOnIo. On
 * content it records the sign-in type and passes the result to loginRealmServer with the CREATE
 * option; on success it shows the today screen. Every failure path goes through handleError, which
 * signs out of sync and shows the message. The job is kept so onDestroy can cancel it, and a job
 * that ends with a cause also signs out of loginApi.
 */
package com.evsafen.android.profile.registration

import com.evsafen.android.R
import com.evsafen.android.db.SyncRealmManager
import com.evsafen.android.extensions.doOnIo
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.profile.MvpPresenter
import com.evsafen.android.utils.IMessagesInfoStorage
import com.evsafen.android.utils.SignInType
import com.evsafen.network.api.LoginApi
import com.evsafen.network.core.ApiResult
import kotlinx.coroutines.Job
import org.koin.core.KoinComponent
import org.koin.core.inject

class RegistrationPresenter : MvpPresenter<IRegistrationView>(), KoinComponent {
    val loginApi: LoginApi by inject()
    val messagesInfoStorage: IMessagesInfoStorage by inject()
    val syncRealm: SyncRealmManager by inject()
    /**
     * Replaced on each createAccount call; the previous job is not cancelled here.
     */
    private var createAccountJob: Job? = null

    fun createAccount(name: String, email: String, password: String, retypePassword: String) {
        // Validation runs first, so each empty or mismatched field shows its error before any
        // network call.
        if (!validate(name, email, password, retypePassword)) {
            return
        }
        uiCoroutine {
            // The spinner is not cleared when the API returns; only the sync callback or
            // handleError turns it off.
            view?.setRefreshing(true)
            when (val result = doOnIo { loginApi.registerByEmail(name, email, password) }) {
                is ApiResult.Received.Content -> {
                    messagesInfoStorage.setSignInType(SignInType.EMAIL_CREATED)
                    syncRealm.loginRealmServer(
                            result.content,
                            SyncRealmManager.SignInOptions.CREATE
                    ) { success, _ ->
                        if (success) {
                            view?.setRefreshing(false)
                            view?.showToday()
                        } else {
                            handleError(getResString(R.string.info_text_realm_sync_error))
                        }
                    }
                }
                is ApiResult.Received.Error -> handleError(result.message ?: "")
                is ApiResult.Failure -> handleError(result.message)
            }
        }.let {
            createAccountJob = it
            // Sign out again if registration failed or was cancelled
            it?.invokeOnCompletion { cause ->
                cause?.let {
                    loginApi.signOut()
                }
            }
        }
    }

    /**
     * Every check runs without stopping early, so all bad fields are flagged together; for example
     * ("a", "b", "x", "y") flags only the retype field and returns false.
     */
    fun validate(
            username: String,
            email: String,
            password: String,
            retypedPassword: String
    ): Boolean {
        var isValid = true
        if (username.isEmpty()) {
            view?.showNameErrorMessage()
            isValid = false
        }
        if (email.isEmpty()) {
            view?.showEmailErrorMessage()
            isValid = false
        }
        if (password.isEmpty()) {
            view?.showPasswordErrorMessage()
            isValid = false
        }
        if (retypedPassword.isEmpty() || retypedPassword != password) {
            view?.showRetypePasswordErrorMessage()
            isValid = false
        }
        return isValid
    }

    /**
     * Every failure ends here: it signs out of sync, stops the spinner and shows the message.
     */
    fun handleError(error: String) {
        syncRealm.signOut()
        view?.setRefreshing(false)
        view?.showError(error)
    }

    override fun onDestroy() {
        // Cancelling completes the job with a cause, which runs the loginApi.signOut in the
        // completion handler.
        createAccountJob?.cancel()
    }
}
