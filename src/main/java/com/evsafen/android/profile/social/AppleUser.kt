/*
 * Gson model for the optional user part of the sign-in JSON.
 */
package com.evsafen.android.profile.social

import com.google.gson.annotations.SerializedName

data class AppleUser(
    @SerializedName("name") val name: AppleUserName? = null
)
