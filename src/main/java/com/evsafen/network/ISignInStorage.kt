/*
 * Describes stored sign-in state: the auth token, signing in and out, the saved account,
 * timestamps for sign-in and sync attempts or successes, and a manual override of pro status.
 */
package com.evsafen.network

import com.evsafen.network.domain.Account
import com.evsafen.network.domain.LoginSession

interface ISignInStorage {
    data class AccountUpdate(val account: Account?)

    enum class SavedTime {
        SIGN_IN,
        SUCCESS_SYNC,
        TRY_SYNC,
    }

    val authToken: String?

    fun isSignedIn(): Boolean

    fun isSignedOut(): Boolean

    fun signOut()

    fun signIn(loginSession: LoginSession)

    fun readTime(savedTime: SavedTime): Long

    fun writeTime(savedTime: SavedTime)

    fun readAccount(): Account?

    fun writeAccount(account: Account)

    fun isProOverridden(): Boolean

    fun overridePro(value: Boolean)

    fun stopProOverriding()

    companion object {
        // Set once when the companion initializes; begin() always returns true, so this is always
        // true.
        val begin = begin()
        private fun begin(): Boolean {
            return true
        }
    }
}
