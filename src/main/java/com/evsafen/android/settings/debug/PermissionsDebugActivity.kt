/*
 * Debug screen that shows the stored location and notification "permission needed" flags from the
 * app entity and lets the user change them. One button asks for the notifications permission
 * through the permission manager's gateway, and two buttons flip the usage flag for location or
 * notifications. Every action ends by calling updateFlags, which reads the app entity again and
 * redraws both text views.
 */
package com.evsafen.android.settings.debug

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.permissions.IPermissionManager
import com.evsafen.android.permissions.PermissionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PermissionsDebugActivity : PermissionsHandleActivity() {

    /**
     * Created while the activity object is constructed, before onCreate runs, with this activity
     * passed in.
     */
    val permissionManager: IPermissionManager = PermissionManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_debug_permissions)

        // Must come after setContentView, because updateFlags looks up text views in this layout.
        updateFlags()

        findViewById<Button>(R.id.requestNotifications).setOnClickListener {
            requestPermissions(CrossPlatformPermission.NOTIFICATIONS)
        }

        findViewById<Button>(R.id.changeLocationFlag).setOnClickListener {
            togglePermissionUsageFlag(CrossPlatformPermission.LOCATION)
        }
        findViewById<Button>(R.id.changeNotificationsFlag).setOnClickListener {
            togglePermissionUsageFlag(CrossPlatformPermission.NOTIFICATIONS)
        }
    }

    fun requestPermissions(
        vararg permissions: CrossPlatformPermission
    ): Job {
        // Runs on the main thread so the text views can be updated after the gateway call. The Job
        // is returned so a caller can wait for it or cancel it.
        return CoroutineScope(Dispatchers.Main).launch {
            permissionManager.permissionGateway(
                permissions.toSet(),
                "To enable some of the features used in your account, " +
                        "Evsafen needs your permission to",
                "YOU NEED THIS PERMISSION!"
            )

            // Runs only after permissionGateway returns, so the screen shows the flags as they
            // stand after the request.
            updateFlags()
        }
    }

    fun togglePermissionUsageFlag(permission: CrossPlatformPermission) {
        // Writes back the opposite of the current flag, so a stored true becomes false and the
        // next tap sets it true again.
        val newMode = !permissionManager.getPermissionUsageFlag(permission)
        permissionManager.setPermissionUsageFlag(permission, newMode)
        updateFlags()
    }

    fun updateFlags() =
        withRealm {
            val appEntity = DataStorage.getAppEntity(this)

            findViewById<TextView>(R.id.hasLocation).text = appEntity.isLocationPermissionNeeded.toString()
            findViewById<TextView>(R.id.hasNotifications).text = appEntity.isNotificationsPermissionNeeded.toString()
        }
}
