/*
 * View contract for changing email: field errors, showing the email, closing.
 */
package com.evsafen.android.profile

interface IChangeEmailView : IMvpView {
    fun showEmptyEmailError()
    fun showEmptyPasswordError()
    fun showEmail(email: String?)
    fun close()
}
