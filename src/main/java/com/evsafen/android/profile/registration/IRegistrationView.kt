/*
 * View contract through which the registration form reports an error for each input field.
 */
package com.evsafen.android.profile.registration

import com.evsafen.android.profile.IMvpView

interface IRegistrationView: IMvpView {
    fun showNameErrorMessage()
    fun showEmailErrorMessage()
    fun showPasswordErrorMessage()
    fun showRetypePasswordErrorMessage()
}
