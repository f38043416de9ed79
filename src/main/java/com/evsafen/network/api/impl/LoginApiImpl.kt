/*
 * Sends each sign-in or registration request to a Retrofit session service through a shared
 * ApiCaller, then stores any session the server returns in the sign-in storage. Sign-out and the
 * signed-out check go straight to that storage and make no network call. The same storage object
 * is given to the Retrofit provider and to the save step.
 */
package com.evsafen.network.api.impl

import com.evsafen.core.ILogger
import com.evsafen.network.IServerVariant
import com.evsafen.network.ISignInStorage
import com.evsafen.network.api.LoginApi
import com.evsafen.network.core.ApiCaller
import com.evsafen.network.core.ApiResult
import com.evsafen.network.core.IApiErrorHandler
import com.evsafen.network.domain.AppleSession
import com.evsafen.network.domain.EmailSession
import com.evsafen.network.domain.FacebookSession
import com.evsafen.network.domain.GoogleSession
import com.evsafen.network.domain.LoginSession
import com.evsafen.network.domain.LoginSessionResponse
import com.evsafen.network.retrofit.RetrofitApi
import com.evsafen.network.retrofit.RetrofitProvider

class LoginApiImpl(
    logger: ILogger,
    errorHandler: IApiErrorHandler,
    serverVariant: IServerVariant,
    private val signInStorage: ISignInStorage
) : LoginApi {
    private val retrofitProvider = RetrofitProvider(signInStorage, serverVariant, logger)
    /**
     * All five request methods share this caller, so each result comes back as an ApiResult of
     * LoginSession built from a LoginSessionResponse.
     */
    private val apiCaller: ApiCaller<LoginSession, LoginSessionResponse> =
        ApiCaller(errorHandler)

    /**
     * The session is saved only after makeCall has returned a result.
     */
    override suspend fun signIn(email: String, password: String): ApiResult<LoginSession> {
        return apiCaller.makeCall { api.signIn(email, password) }
            .alsoSaveSession(signInStorage)
    }

    override fun signOut() {
        signInStorage.signOut()
    }

    override fun isSignedOut(): Boolean {
        return signInStorage.isSignedOut()
    }

    override suspend fun registerByEmail(
        name: String,
        email: String,
        password: String
    ): ApiResult<LoginSession> {
        return apiCaller.makeCall {
            api.createSessionEmail(EmailSession(name, email, password))
        }.alsoSaveSession(signInStorage)
    }

    override suspend fun signInByGoogle(googleToken: String): ApiResult<LoginSession> {
        return apiCaller.makeCall {
            api.createSessionGl(GoogleSession(googleToken))
        }.alsoSaveSession(signInStorage)
    }

    override suspend fun signInByApple(
        identityToken: String,
        fullName: String
    ): ApiResult<LoginSession> {
        return apiCaller.makeCall {
            api.createSessionApple(AppleSession(identityToken, fullName))
        }.alsoSaveSession(signInStorage)
    }

    override suspend fun signInByFacebook(facebookToken: String): ApiResult<LoginSession> {
        return apiCaller.makeCall {
            api.createSessionFb(FacebookSession(facebookToken))
        }.alsoSaveSession(signInStorage)
    }

    /**
     * Only a Received.Content result writes its content to storage. Every other result leaves
     * storage as it was. Because of also, the result is handed back to the caller unchanged.
     */
    private fun ApiResult<LoginSession>.alsoSaveSession(storage: ISignInStorage) = also {
        when (this) {
            is ApiResult.Received.Content -> storage.signIn(content)
            else -> {}
        }
    }

    /**
     * This is a getter, so each use builds a new auth Retrofit instance and a new service proxy
     * instead of reusing one.
     */
    private val api get() = retrofitProvider.createAuthRetrofit().create(RetrofitApi.Session::class.java)
}
