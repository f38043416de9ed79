/*
 * Implements ImportApi over Retrofit: each call builds a fresh import service from a
 * RetrofitProvider, runs the request through an ApiCaller typed with the domain result and its
 * response class, and returns that ApiResult. authImport builds the client without a token and
 * sends the auth token in a string map, while fetchImportStatus hands its token to the client
 * builder instead.
 */
package com.evsafen.network.api.impl

import com.evsafen.core.ILogger
import com.evsafen.network.IServerVariant
import com.evsafen.network.ISignInStorage
import com.evsafen.network.api.ImportApi
import com.evsafen.network.core.ApiCaller
import com.evsafen.network.core.ApiResult
import com.evsafen.network.core.IApiErrorHandler
import com.evsafen.network.domain.AuthResult
import com.evsafen.network.domain.AuthResultResponse
import com.evsafen.network.domain.ImportStatusResult
import com.evsafen.network.domain.ImportStatusResultResponse
import com.evsafen.network.retrofit.RetrofitApi
import com.evsafen.network.retrofit.RetrofitProvider

class ImportApiImpl(
    logger: ILogger,
    private val errorHandler: IApiErrorHandler,
    serverVariant: IServerVariant,
    signInStorage: ISignInStorage,
) : ImportApi {

    /**
     * Built once per instance; logger, serverVariant and signInStorage are used only here and are
     * not kept as fields.
     */
    private val retrofitProvider = RetrofitProvider(
        signInStorage = signInStorage,
        serverVariant = serverVariant,
        logger = logger,
    )

    /**
     * A new Retrofit client and service are created on every call; the token defaults to null,
     * which authImport relies on.
     */
    private fun api(token: String? = null) = retrofitProvider.createImportRetrofit(token)
        .create(RetrofitApi.Import::class.java)

    override suspend fun authImport(authToken: String): ApiResult<AuthResult> =
        ApiCaller<AuthResult, AuthResultResponse>(errorHandler).makeCall {
            api().authImport(authTokenParam(authToken))
        }

    override suspend fun fetchImportStatus(token: String): ApiResult<ImportStatusResult> =
        ApiCaller<ImportStatusResult, ImportStatusResultResponse>(errorHandler).makeCall {
            api(token).fetchImportStatus()
        }

    private fun authTokenParam(authToken: String) = hashMapOf<String, String>(
        "auth_token" to authToken
    )
}
