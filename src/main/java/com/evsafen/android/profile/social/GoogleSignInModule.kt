/*
 * Runs Google sign-in through the Play Services sign-in client and turns its outcome into a
 * HandleResult. init builds the client with server auth code and email requests. signIn launches
 * the client's intent with request code 9001, and handleResult, given that same code, reads the
 * signed-in account from the returned intent. For an account with a server auth code, an OAuth
 * access token is fetched with GoogleAuthUtil on an IO coroutine and sent to
 * loginApi.signInByGoogle. Each path through the Task listeners, the token step and the API call
 * resumes the suspended call. init must run first, because every other method uses the lateinit
 * client.
 */
package com.evsafen.android.profile.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.evsafen.android.R
import com.evsafen.android.extensions.appContext
import com.evsafen.android.extensions.ioCoroutine
import com.evsafen.android.extensions.getResString
import com.evsafen.network.core.ApiResult
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Implementation of google sign in flow with service native API.
 *
 * NOTE! Google sign in requires the web client id generated for Google Play Services,
 * which is passed to GoogleSignInOptions.Builder.requestServerAuthCode.
 */
class GoogleSignInModule(activity: Activity) : SocialSignInModule(activity) {

    /**
     * Assigned only in init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var googleClient: GoogleSignInClient

    override fun init() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()

        googleClient = GoogleSignIn.getClient(activity, gso)
    }

    override fun destroy() {
        googleClient.signOut()
    }

    override fun signIn() {
        activity.startActivityForResult(googleClient.signInIntent, 9001)
    }

    override fun signOut() {
        // Unlike destroy, this swallows any exception thrown while starting the sign-out.
        try {
            googleClient.signOut()
        } catch (e: Exception) {
            // Do nothing.
        }
    }

    override suspend fun handleResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): HandleResult = suspendCoroutine { cont ->
        when (requestCode) {
            9001 -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                // A success with a null account is reported as NotHandled rather than Failure.
                task.addOnSuccessListener { account ->
                    if (account == null) {
                        cont.resume(HandleResult.NotHandled)
                        return@addOnSuccessListener
                    }


                    // The auth code is only checked for presence; the backend receives the access
                    // token fetched below, not this code.
                    val authCode: String? = account.serverAuthCode
                    if (authCode == null) {
                        cont.resume(
                            HandleResult.Failure(
                                R.string.error_message_google_empty_auth_code.getResString()
                            )
                        )
                        return@addOnSuccessListener
                    }

                    // GoogleAuthUtil.getToken is a blocking network call, so it and the API call
                    // run on an IO coroutine instead of in the listener.
                    ioCoroutine {
                        try {
                            // A missing Android account is raised as IOException so it reaches the
                            // same catch as network failures.
                            val googleAccount = account.account
                                ?: throw IOException(R.string.error_message_google_empty_account.getResString())

                            val accessToken: String = GoogleAuthUtil.getToken(
                                appContext,
                                googleAccount,
                                "oauth2:email profile",
                                Bundle()
                            )
                            val apiResult = loginApi.signInByGoogle(accessToken)
                            when (apiResult) {
                                is ApiResult.Received.Content ->
                                    cont.resume(HandleResult.Success(apiResult.content))
                                is ApiResult.Received.Error ->
                                    cont.resume(HandleResult.Failure(apiResult.message ?: ""))
                                is ApiResult.Failure ->
                                    cont.resume(HandleResult.Failure(apiResult.message))
                            }
                        } catch (e: IOException) {
                            // Both network errors and the missing-account case end here as
                            // Failure, carrying the exception message or an empty one.
                            cont.resume(HandleResult.Failure(e.message ?: ""))
                        } catch (e: GoogleAuthException) {
                            cont.resume(HandleResult.Failure(e.message ?: ""))
                        }
                    }
                }.addOnCanceledListener {
                    // A cancelled Task maps to Cancel, so callers can tell it apart from a failed
                    // sign-in.
                    cont.resume(HandleResult.Cancel)
                }.addOnFailureListener { exception ->
                    cont.resume(HandleResult.Failure(exception.message ?: ""))
                }
            }
            else -> cont.resume(HandleResult.NotHandled)
        }
    }

}
