/*
 * Wraps one token that Gson maps to the google_token JSON key.
 */
package com.evsafen.network.domain

import com.google.gson.annotations.SerializedName

data class GoogleSession (
    @SerializedName("google_token") val token:String
)
