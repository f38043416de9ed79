package com.evsafen.android.profile

import com.evsafen.network.domain.Account

interface IProfileView : IMvpView {
    fun showAccount(account: Account?)
    fun onFacebookState(state: Boolean)
    fun onGoogleState(state: Boolean)
    fun onAppleState(state: Boolean)
    fun showSignOutDialog()
    /**
     * daysLeft is passed through as given to the downgrade alert.
     */
    fun showDowngradeAlert(daysLeft: Int)
}
