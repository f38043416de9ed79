/*
 * Base activity that listens on the event bus for as long as it exists, then logs and stores the
 * results of runtime permission requests. It also reacts to permission gateway events and to the
 * app coming back to the foreground. The bus is registered after super.onCreate and unregistered
 * before super.onDestroy, so both subscriber methods only fire while the activity is alive.
 * Results are written to permissionStatusStorage, but a permission already stored as denied keeps
 * that status.
 */
package com.evsafen.android

import android.content.pm.PackageManager
import android.os.Bundle

import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.permissions.IPermissionManager
import com.evsafen.android.permissions.IPermissionStatusStorage
import com.evsafen.android.permissions.PermissionManager
import com.evsafen.android.services.BackgroundService
import com.evsafen.android.utils.Utils

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import org.koin.android.ext.android.inject

import timber.log.Timber

/**
 * Base activity handling permission results and permission gateway events.
 */
abstract class PermissionsHandleActivity : CreateFlagActivity() {
  val permissionStatusStorage: IPermissionStatusStorage by inject()

  /**
   * Attach this if you want to do something after permission grant action is executed.
   */
  var onPermissionResult: () -> Unit = {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Utils.registerEventBus(this)
  }

  override fun onDestroy() {
    Utils.unregisterEventBus(this)
    super.onDestroy()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // The callback runs before any result is logged or stored, so code in it that reads
    // permissionStatusStorage still sees the earlier statuses.
    onPermissionResult.invoke()

    // zip pairs the two arrays by index and drops extras if their lengths differ; empty arrays, as
    // from a cancelled request, store nothing.
    permissions.toList().zip(grantResults.toList()).forEach { (permission, status) ->
      when (status) {
        PackageManager.PERMISSION_GRANTED -> Timber.i("Permission: $permission,  Status: granted")
        PackageManager.PERMISSION_DENIED -> Timber.i("Permission: $permission,  Status: denied")
        else -> {
          Timber.i("Permission: $permission,  Status: $status")
        }
      }
      // update status only if the storage does not report the permission as denied
      if (permissionStatusStorage.getPermissionStatus(permission) != PackageManager.PERMISSION_DENIED) {
        // Once a permission is stored as denied, a later grant is not written here, so the stored
        // denial stays.
        permissionStatusStorage.setPermissionStatus(permission, status)
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun checkPermissions(event: PermissionGatewayEvent) {
    // A new PermissionManager is made for each event; a null permissionSet falls back to every
    // permission it reports as used.
    val newPermissionManager: IPermissionManager = PermissionManager(this)
    val permissions = event.permissionSet
        ?: newPermissionManager.getUsedPermissionsSet()

    uiCoroutine {
      newPermissionManager.permissionGateway(permissions, event.introText, event.notNowText)
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onForeground(state: TuskarrApplication.State) {
    // Only FOREGROUND triggers a check, and the safe call skips it while BackgroundService has no
    // permissionsChecker.
    if (state == TuskarrApplication.State.FOREGROUND) {
      BackgroundService.permissionsChecker?.onTick()
    }
  }
}
