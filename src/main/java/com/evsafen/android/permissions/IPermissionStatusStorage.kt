package com.evsafen.android.permissions

/**
 * The last known grant result (PackageManager.PERMISSION_*) of each Android permission.
 */
interface IPermissionStatusStorage {
    /**
     * Keyed by androidCode, so entries that share an Android permission share one status.
     */
    fun getPermissionStatus(androidCode: String): Int
    fun setPermissionStatus(androidCode: String, status: Int)
}
