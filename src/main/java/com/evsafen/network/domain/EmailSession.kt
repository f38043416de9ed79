/*
 * Holds the name, email and password that Gson writes under matching JSON keys.
 */
package com.evsafen.network.domain

import com.google.gson.annotations.SerializedName

data class EmailSession (
    @SerializedName("name")val name:String,
    @SerializedName("email") val email:String,
    @SerializedName("password") val password:String
)
