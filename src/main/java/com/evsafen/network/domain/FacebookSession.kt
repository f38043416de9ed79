/*
 * Wraps one token that Gson maps to the fb_token JSON key.
 */
package com.evsafen.network.domain

import com.google.gson.annotations.SerializedName

data class FacebookSession (
    @SerializedName("fb_token") val token:String
)
