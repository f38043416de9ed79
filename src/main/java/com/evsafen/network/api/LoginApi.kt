/*
 * Declares sign-in by email, Apple, Google or Facebook, plus email registration, as suspending
 * calls yielding ApiResult<LoginSession>, alongside a synchronous sign-out and signed-out check.
 */
package com.evsafen.network.api

import com.evsafen.network.core.ApiResult
import com.evsafen.network.domain.LoginSession

interface LoginApi {
    suspend fun signIn(email: String, password: String): ApiResult<LoginSession>
    /**
     * Apple sign-in sends the identity token together with the user's full name.
     */
    suspend fun signInByApple(
        identityToken: String,
        fullName: String
    ): ApiResult<LoginSession>

    suspend fun signInByGoogle(idToken: String): ApiResult<LoginSession>
    suspend fun signInByFacebook(accessToken: String): ApiResult<LoginSession>
    suspend fun registerByEmail(
        name: String,
        email: String,
        password: String
    ): ApiResult<LoginSession>

    /**
     * These two are not suspending, so callers can check or clear sign-in state outside a
     * coroutine.
     */
    fun isSignedOut(): Boolean
    fun signOut()
}
