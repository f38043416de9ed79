/*
 * Declares two suspending import calls: authImport sends an auth token for an AuthResult, and
 * fetchImportStatus queries status with a token.
 */
package com.evsafen.network.api

import com.evsafen.network.core.ApiResult
import com.evsafen.network.domain.AuthResult
import com.evsafen.network.domain.ImportStatusResult

interface ImportApi {
    suspend fun authImport(authToken: String): ApiResult<AuthResult>
    suspend fun fetchImportStatus(token: String): ApiResult<ImportStatusResult>
}
