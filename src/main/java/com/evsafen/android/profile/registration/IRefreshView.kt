/*
 * View contract for screens with a refresh indicator and error display.
 */
package com.evsafen.android.profile.registration

import com.evsafen.android.IView

interface IRefreshView: IView {
    fun setRefreshing(refreshing: Boolean)
    fun showToday()
    fun showError(message: String?)
}
