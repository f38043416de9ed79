package com.evsafen.android.permissions

/**
 * The suspend members can only be called from a coroutine; permissionGateway returns once the user
 * has chosen whether to go on.
 */
interface IPermissionManager {
    fun setPermissionUsageFlag(permission: CrossPlatformPermission, value: Boolean)
    fun getPermissionUsageFlag(permission: CrossPlatformPermission): Boolean
    fun getUsedPermissionsSet(): Set<CrossPlatformPermission>

    /**
     * @return false if the user chose not to proceed to the system permission dialogs.
     */
    suspend fun permissionGateway(
        permissionsSet: Set<CrossPlatformPermission>,
        introText: String,
        notNowText: String
    ): Boolean

    suspend fun handleDeniedPermissions(permissionsSet: Set<CrossPlatformPermission>): Boolean
}
