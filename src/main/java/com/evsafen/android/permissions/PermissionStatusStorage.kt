package com.evsafen.android.permissions

import android.content.SharedPreferences

import androidx.core.content.edit

import com.evsafen.android.extensions.getPrivateSharedPreferences

object PermissionStatusStorage : IPermissionStatusStorage {

    /**
     * Read for a permission never stored. PermissionsChecker never overwrites it, so a permission
     * is tracked only once a request has given a result.
     */
    const val NO_INFO = -2

    /**
     * The preferences are fetched on every access rather than held.
     */
    val storage: SharedPreferences
        get() = getPrivateSharedPreferences("permissions")

    /**
     * -2 is neither PERMISSION_GRANTED (0) nor PERMISSION_DENIED (-1).
     */
    override fun getPermissionStatus(androidCode: String): Int = storage.getInt(androidCode, NO_INFO)

    /**
     * edit applies asynchronously, but reads in this process see the new value at once.
     */
    override fun setPermissionStatus(androidCode: String, status: Int) =
        storage.edit { putInt(androidCode, status) }

    /**
     * This uses contains, so a stored value equal to NO_INFO still counts as information.
     */
    fun isNoPermissionStatusInfo(androidCode: String): Boolean = !storage.contains(androidCode)
}
