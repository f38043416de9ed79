/*
 * Holds an account's profile, subscription flags and linked sign-in identifiers as an immutable
 * value, produced by AccountResponse.toModel.
 */
package com.evsafen.network.domain

/**
 * Built positionally by toModel, so reordering the adjacent Boolean or String? fields here would
 * still compile but swap their values.
 */
data class Account(
    val id: Int,
    val name: String?,
    val avatar: String?,
    val email: String?,
    val isPro: Boolean,
    val isProIos: Boolean,
    val isProAndroid: Boolean,
    val isProVip: Boolean,
    val isConfirmed: Boolean,
    val hasDatabase: Boolean,
    val isByEmail: Boolean = true,
    val isPasswordPresent: Boolean = true,
    val isGoogle: Boolean,
    val facebookId: String?,
    val appleId: String?,
    val appleEmail: String?,
    val isAppleAnonymized: Boolean = false
)
