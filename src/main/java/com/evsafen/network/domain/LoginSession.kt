/*
 * Model pairing an Account with an auth token and a created-account flag.
 */
package com.evsafen.network.domain

data class LoginSession(val account: Account, val authToken: String, val isCreatedAccount: Boolean)
