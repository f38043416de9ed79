/*
 * Billing class built from an AccountApi, with a pro-status refresh that takes a Class.
 */
package com.evsafen.android.purchases

import com.evsafen.network.api.AccountApi

class GooglePlayBilling(
    accountApi: AccountApi
) {

    fun refreshProStatus(clazz: Class<*>) {
    }

    companion object {

    }


}
