/*
 * Base class for one social login provider tied to an Activity. Subclasses supply the init,
 * sign-in, result-handling, sign-out and destroy steps, and they share the login API that Koin
 * injects.
 */
package com.evsafen.android.profile.social

import android.app.Activity
import android.content.Intent
import com.evsafen.network.api.LoginApi
import com.evsafen.network.domain.LoginSession
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * To be extended. Works with a specific social login provider.
 * */
abstract class SocialSignInModule(
    val activity: Activity
) : KoinComponent {

    /**
     * Closed set of outcomes: Success carries the LoginSession, Failure carries a message, and
     * Cancel and NotHandled carry no data.
     */
    sealed class HandleResult {
        data class Success(val session: LoginSession) : HandleResult()
        object Cancel : HandleResult()
        data class Failure(val message: String) : HandleResult()
        object NotHandled : HandleResult()
    }

    val loginApi: LoginApi by inject()

    abstract fun init()
    abstract fun signIn()
    /**
     * Suspends while it maps an activity result to one of the four HandleResult cases.
     */
    abstract suspend fun handleResult(requestCode: Int, resultCode: Int, data: Intent?): HandleResult
    abstract fun signOut()
    abstract fun destroy()

}
