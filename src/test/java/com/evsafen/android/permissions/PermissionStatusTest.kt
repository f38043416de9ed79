/*
 * Checks how PermissionManager turns Android's grant state, together with what
 * PermissionStatusStorage remembers, into a PermissionStatus. Robolectric's shadow application
 * grants or denies fine location for each test. A denied permission with no stored result reads as
 * GRANTABLE, and after a stored denial it reads as DENIED. Notifications read as GRANTED with no
 * setup at all. PermissionsChecker.onTick rewrites the stored result only for a permission that
 * already has one.
 */
package com.evsafen.android.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.evsafen.android.AppTestRunner
import com.evsafen.android.services.PermissionsChecker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class PermissionStatusTest {

    private val location = Manifest.permission.ACCESS_FINE_LOCATION

    /**
     * Each call builds a new activity through setup(), so the manager gets an activity that is
     * already started and resumed.
     */
    private fun manager() = PermissionManager(Robolectric.buildActivity(Activity::class.java).setup().get())

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun notificationsAlwaysCountAsGranted() {
        assertEquals(PermissionStatus.GRANTED, manager().getPermissionStatus(CrossPlatformPermission.NOTIFICATIONS))
    }

    @Test
    fun grantedLocationIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location)
        assertEquals(PermissionStatus.GRANTED, manager().getPermissionStatus(CrossPlatformPermission.LOCATION))
    }

    @Test
    fun deniedLocationNeverAskedIsGrantable() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location)
        assertEquals(PermissionStatus.GRANTABLE, manager().getPermissionStatus(CrossPlatformPermission.LOCATION))
    }

    @Test
    fun deniedLocationAfterADenialWithoutRationaleIsDenied() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location)
        // Records an earlier denial; this is what moves the status from GRANTABLE to DENIED.
        PermissionStatusStorage.setPermissionStatus(location, PackageManager.PERMISSION_DENIED)
        assertEquals(PermissionStatus.DENIED, manager().getPermissionStatus(CrossPlatformPermission.LOCATION))
    }

    @Test
    fun checkerTracksOnlyPermissionsWithAStoredResult() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location)
        PermissionsChecker().onTick()
        // Never asked: stays untracked
        assertEquals(PermissionStatusStorage.NO_INFO, PermissionStatusStorage.getPermissionStatus(location))
        PermissionStatusStorage.setPermissionStatus(location, PackageManager.PERMISSION_DENIED)
        PermissionsChecker().onTick()
        // Once a result is stored, a tick replaces the stored denial with the current grant.
        assertEquals(PackageManager.PERMISSION_GRANTED, PermissionStatusStorage.getPermissionStatus(location))
    }
}
