/*
 * Polls each permission not marked as always granted on this platform, compares the live result
 * with the stored status, stores any difference and posts at most one change event per tick.
 */
package com.evsafen.android.services

import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.permissions.IPermissionStatusStorage
import com.evsafen.android.permissions.PermissionStatusStorage
import com.evsafen.android.utils.Post
import org.koin.core.KoinComponent
import org.koin.core.inject

class PermissionsChecker : IChecker, KoinComponent {

    class PermissionStatusChangedEvent

    private val permissionStatusStorage: IPermissionStatusStorage by inject()

    override fun onTick() {
        val permissions = CrossPlatformPermission.values().filter { !it.alwaysGrantedForPlatform }
        var changed = false
        permissions.forEach { permission ->
            val code = permissionStatusStorage.getPermissionStatus(permission.androidCode)
            val new = permission.checkSelf()
            // A NO_INFO code is never overwritten, so that permission is left untracked.
            if (new != code && code != PermissionStatusStorage.NO_INFO) {
                permissionStatusStorage.setPermissionStatus(permission.androidCode, new)
                changed = true
            }
        }
        // One event covers any number of changed permissions, so listeners must read the stored
        // statuses to learn which ones changed.
        if (changed) Post.permissionStatusChanged()
    }
}
