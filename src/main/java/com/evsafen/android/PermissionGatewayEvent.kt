/*
 * Holds the intro and not-now texts for a permission prompt plus an optional permission set, which
 * Java callers may omit thanks to @JvmOverloads.
 */
package com.evsafen.android

import com.evsafen.android.permissions.CrossPlatformPermission

data class PermissionGatewayEvent @JvmOverloads constructor(
        val introText: String,
        val notNowText: String,
        val permissionSet: Set<CrossPlatformPermission>? = null
)
