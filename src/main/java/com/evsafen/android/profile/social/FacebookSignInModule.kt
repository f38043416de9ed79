/*
 * Bridges the Facebook login SDK's callback results into the suspending handleResult contract of
 * SocialSignInModule. init registers a callback on the shared LoginManager through this module's
 * CallbackManager, and signIn starts a login asking for the public_profile read permission. When
 * handleResult receives its request code, it stores the caller's continuation and feeds the
 * activity result to the CallbackManager, which then fires one of the callback methods. Those
 * methods resume the stored continuation with Success, Failure or Cancel. On success, the Facebook
 * access token is first exchanged through loginApi.signInByFacebook.
 */
package com.evsafen.android.profile.social

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.evsafen.android.extensions.ioCoroutine
import com.evsafen.network.core.ApiResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class FacebookSignInModule(activity: Activity) : SocialSignInModule(activity) {

    /**
     * Holds the caller suspended in handleResult until a Facebook callback fires, and is null
     * while no result is pending.
     */
    private var continuation: Continuation<HandleResult>? = null

    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Clearing after resuming makes a later callback with nothing pending a no-op instead of
     * resuming the same continuation twice, which throws.
     */
    private fun resumeOnce(result: HandleResult) {
        continuation?.resume(result)
        continuation = null
    }

    private val loginManager: LoginManager get() = LoginManager.getInstance()

    override fun init() {
        loginManager.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    ioCoroutine {
                        // Runs on an IO coroutine, and the continuation is resumed from there; an
                        // Error result without a message becomes a Failure with an empty message.
                        val apiResult = loginApi.signInByFacebook(loginResult.accessToken.token)
                        when (apiResult) {
                            is ApiResult.Received.Content -> resumeOnce(
                                HandleResult.Success(
                                    apiResult.content
                                )
                            )
                            is ApiResult.Received.Error -> resumeOnce(
                                HandleResult.Failure(
                                    apiResult.message ?: ""
                                )
                            )
                            is ApiResult.Failure -> resumeOnce(HandleResult.Failure(apiResult.message))
                        }
                    }
                }

                override fun onCancel() {
                    resumeOnce(HandleResult.Cancel)
                }

                override fun onError(error: FacebookException) {
                    resumeOnce(HandleResult.Failure(error.message ?: ""))
                }

            }
        )
    }

    override fun destroy() {
        // Clear all subscriptions to callbacks.
        loginManager.unregisterCallback(callbackManager)
        // Besides dropping the callback, destroy also ends the SDK's login session.
        loginManager.logOut()
    }

    override fun signIn() {
        loginManager.logInWithReadPermissions(
            activity,
            listOf("public_profile")
        )
    }

    override fun signOut() {
        loginManager.logOut()
    }

    override suspend fun handleResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): HandleResult = suspendCoroutine { cont ->
        when (requestCode) {
            // Only this request code is stored and forwarded to the SDK; any other code resumes at
            // once with NotHandled.
            9002 -> {
                // Set before forwarding so that a callback fired by onActivityResult finds a
                // continuation to resume.
                continuation = cont
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }
            else -> cont.resume(HandleResult.NotHandled)
        }
    }
}
