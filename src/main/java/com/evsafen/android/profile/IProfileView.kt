package com.evsafen.android.profile

import androidx.annotation.StringRes
import com.evsafen.network.domain.Account

interface IProfileView : IMvpView {
    fun showAccount(account: Account?)
    fun onFacebookState(state: Boolean)
    fun onGoogleState(state: Boolean)
    fun onAppleState(state: Boolean)
    fun showSignOutDialog()
    /**
     * messageId is passed through as given to the downgrade alert.
     */
    fun showDowngradeAlert(@StringRes messageId: Int)
}
