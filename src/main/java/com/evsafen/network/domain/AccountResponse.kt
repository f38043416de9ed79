/*
 * Turns the account JSON into the domain Account. Gson fills these fields by the listed snake_case
 * keys, and toModel copies every field across unchanged. The domain type has no JSON keys of its
 * own.
 */
package com.evsafen.network.domain

import com.google.gson.annotations.SerializedName
import com.evsafen.network.core.ApiResponse

/**
 * The defaults on isAppleAnonymized, isByEmail and isPasswordPresent apply to Kotlin calls that
 * omit them; how Gson fills a missing key depends on how it creates the instance.
 */
data class AccountResponse(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String?,
    @SerializedName("pro")
    val isPro: Boolean,
    @SerializedName("pro_ios")
    val isProIos: Boolean,
    @SerializedName("pro_android")
    val isProAndroid: Boolean,
    @SerializedName("pro_vip")
    val isProVip: Boolean,
    @SerializedName("confirmed")
    val isConfirmed: Boolean,
    @SerializedName("email")
    val email: String?,
    @SerializedName("avatar")
    val avatar: String?,
    @SerializedName("google")
    val isGoogle: Boolean,
    @SerializedName("facebook_id")
    val facebookId: String?,
    @SerializedName("apple_id")
    val appleId: String?,
    @SerializedName("apple_email")
    val appleEmail: String?,
    @SerializedName("apple_anonymized")
    val isAppleAnonymized: Boolean = false,
    @SerializedName("has_database")
    val hasDatabase: Boolean,
    @SerializedName("by_email")
    val isByEmail: Boolean = true,
    @SerializedName("password_present")
    val isPasswordPresent: Boolean = true
) : ApiResponse<Account> {

    /**
     * Arguments follow Account's constructor order, not this class's order: avatar comes before
     * email, and hasDatabase follows isConfirmed.
     */
    override fun toModel() = Account(
        id, name, avatar, email, isPro, isProIos, isProAndroid, isProVip, isConfirmed, hasDatabase,
        isByEmail, isPasswordPresent, isGoogle, facebookId, appleId, appleEmail, isAppleAnonymized
    )
}
