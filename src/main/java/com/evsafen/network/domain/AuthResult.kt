package com.evsafen.network.domain

/**
 * Wraps one token string; data-class equality compares only that token.
 */
data class AuthResult(
    val token: String
)
