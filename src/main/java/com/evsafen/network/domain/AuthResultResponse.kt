/*
 * Maps a Gson-parsed token reply to an AuthResult.
 */
package com.evsafen.network.domain

import com.google.gson.annotations.SerializedName
import com.evsafen.network.core.ApiResponse

data class AuthResultResponse(
    @SerializedName("token")
    val token:String? = null,
) : ApiResponse<AuthResult> {
    override fun toModel(): AuthResult {
        // A missing token becomes an empty string, never null.
        return AuthResult(
            token = token ?: ""
        )
    }
}
