/*
 * Common view type for presenters. It adds nothing to IRefreshView.
 */
package com.evsafen.android.profile

import com.evsafen.android.profile.registration.IRefreshView

interface IMvpView : IRefreshView {
}
