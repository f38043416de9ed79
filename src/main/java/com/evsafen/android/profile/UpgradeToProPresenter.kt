/*
 * Presenter for the upgrade screen; destroying it cancels any showing toast.
 */
package com.evsafen.android.profile

import com.evsafen.android.utils.ToastUtils

class UpgradeToProPresenter : MvpPresenter<IUpgradeToProView>() {
    fun onUpgradeClick() {
      
    }

    override fun onDestroy() {
        ToastUtils.cancel()
    }
}
