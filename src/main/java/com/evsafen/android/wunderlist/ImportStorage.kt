/*
 * Keeps the import state, a token, a user id and an in-progress flag, in the private shared
 * preferences file named by SHARED_PREF; each getter reads and each setter writes that file
 * directly, so nothing is cached in the object, and unset keys read as an empty string or false.
 */
package com.evsafen.android.wunderlist

import androidx.core.content.edit
import com.evsafen.android.extensions.getPrivateSharedPreferences

/**
 * Class contains property and methods to manage import status
 */
class ImportStorage {
    var token: String
        get() = getPrivateSharedPreferences(SHARED_PREF).getString("token", "") ?: ""
        set(value) = getPrivateSharedPreferences(SHARED_PREF).edit {
            putString("token", value)
        }

    var userId: String
        get() = getPrivateSharedPreferences(SHARED_PREF).getString("userId", "") ?: ""
        set(value) = getPrivateSharedPreferences(SHARED_PREF).edit {
            putString("userId", value)
        }

    var inProgress: Boolean
        get() = getPrivateSharedPreferences(SHARED_PREF).getBoolean("inProgress", false)
        set(value) = getPrivateSharedPreferences(SHARED_PREF).edit {
            putBoolean("inProgress", value)
        }

    companion object {
        const val SHARED_PREF: String = "import"
    }
}
