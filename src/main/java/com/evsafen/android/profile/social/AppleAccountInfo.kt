/*
 * Gson model for the sign-in page's JSON: the ID token and optional user data.
 */
package com.evsafen.android.profile.social

import com.google.gson.annotations.SerializedName

data class AppleAccountInfo(
    @SerializedName("id_token") val idToken: String? = null,
    @SerializedName("user") val user: AppleUser? = null
)
