/*
 * Pairs an identity token with a full name under snake_case JSON keys.
 */
package com.evsafen.network.domain

import com.google.gson.annotations.SerializedName

data class AppleSession(
    @SerializedName("identity_token")
    val identityToken: String,
    @SerializedName("full_name")
    val fullName: String
)
