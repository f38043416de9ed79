/*
 * Gson-parsed login reply that converts, with its nested account, into a LoginSession model.
 */
package com.evsafen.network.domain

import com.google.gson.annotations.SerializedName
import com.evsafen.network.core.ApiResponse

data class LoginSessionResponse(
    @SerializedName("account")
    var account: AccountResponse,
    @SerializedName("auth_token")
    val authToken: String,
    @SerializedName("created_account")
    val isCreatedAccount: Boolean
) : ApiResponse<LoginSession> {
    override fun toModel(): LoginSession {
        // The nested AccountResponse converts through its own toModel, while the token and flag
        // copy across.
        return LoginSession(account.toModel(), authToken, isCreatedAccount)
    }
}
