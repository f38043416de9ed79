/*
 * Declares suspending account operations: renaming, email and password changes that carry the
 * needed passwords, a database flag, a plain fetch and three sign-in provider disconnects, each
 * returning an ApiResult wrapping an Account.
 */
package com.evsafen.network.api

import com.evsafen.network.core.ApiResult
import com.evsafen.network.domain.Account

interface AccountApi {
    suspend fun changeName(name: String): ApiResult<Account>
    suspend fun changeEmail(newEmail: String, password: String): ApiResult<Account>
    suspend fun changePassword(oldPassword: String, newPassword: String): ApiResult<Account>
    suspend fun changeHasDb(hasDatabase: Boolean): ApiResult<Account>

    suspend fun fetchAccount(): ApiResult<Account>

    suspend fun disconnectFacebook(): ApiResult<Account>
    suspend fun disconnectApple(): ApiResult<Account>
    suspend fun disconnectGoogle(): ApiResult<Account>
}
