/*
 * View contract for email sign-in, adding an error callback for each empty field.
 */
package com.evsafen.android.profile.registration

interface IEmailSignInView: ISignInView {
    fun showEmailErrorMessage()
    fun showPasswordErrorMessage()
}
