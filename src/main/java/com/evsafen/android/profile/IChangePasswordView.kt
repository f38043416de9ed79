/*
 * Error callbacks for each invalid field, plus close after a successful change.
 */
package com.evsafen.android.profile

interface IChangePasswordView : IMvpView {
    fun showErrorEmptyCurrentPassword()
    fun showErrorEmptyNewPassword()
    fun showErrorEmptyConfirmPassword()
    fun showErrorInvalidConfirmPassword()
    fun close()
}
