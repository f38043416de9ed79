/*
 * Sign-in view contract with a suspending confirm-or-sign-out dialog, logout and join navigation.
 */
package com.evsafen.android.profile.registration

import com.evsafen.android.profile.IMvpView

interface ISignInView: IMvpView {
    suspend fun showConfirmationSignInDialog(onSignInConfirm: suspend () -> Unit, onSignOut: suspend () -> Unit)
    fun logOut()
    fun showJoin()
}
