/*
 * View contract for upgrading to Pro. It declares no methods of its own.
 */
package com.evsafen.android.profile

interface IUpgradeToProView : IMvpView {
}
