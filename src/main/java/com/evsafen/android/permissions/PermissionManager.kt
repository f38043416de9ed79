/*
 * Decides for each app permission whether it is granted, can still be requested, or was denied,
 * and guides the user through dialogs to match. permissionGateway moves to the main thread and
 * sorts the requested set with getPermissionStatus. It then shows the pre-permission dialog for
 * requestable permissions, followed by alerts for restricted and denied ones. Each dialog suspends
 * the coroutine until the user answers. Per-permission "needed" flags for location and
 * notifications are kept on the app entity in the database through DataStorage, and alert texts
 * wrap a punctuated list of permission descriptions in string resources.
 */
package com.evsafen.android.permissions

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import com.evsafen.android.R
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.openSystemApplicationSettings
import com.evsafen.android.extensions.realmTransaction
import com.evsafen.android.extensions.toStringWithPunctuation
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.widgets.dialogs.PrePermissionDialog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PermissionManager(
    val activity: Activity
) : IPermissionManager {

    companion object {
        /**
         * A permission counts as granted when the system check reports PERMISSION_GRANTED or when
         * the enum marks it as always granted on this platform. Unlike getPermissionStatus, it
         * needs no Activity, so it can be called from the companion.
         */
        fun isPermissionGranted(permission: CrossPlatformPermission): Boolean {
            return permission.checkSelf() == PackageManager.PERMISSION_GRANTED
                || permission.alwaysGrantedForPlatform
        }
    }

    /**
     * Writes inside a database transaction. Only LOCATION and NOTIFICATIONS have a stored flag, so
     * a value for any other permission is dropped without effect.
     */
    override fun setPermissionUsageFlag(permission: CrossPlatformPermission, value: Boolean) =
        realmTransaction {
            DataStorage.getAppEntity(this).run {
                when (permission) {
                    CrossPlatformPermission.LOCATION -> isLocationPermissionNeeded = value
                    CrossPlatformPermission.NOTIFICATIONS -> isNotificationsPermissionNeeded = value
                    else -> {}
                }
            }
        }

    /**
     * Reads the same app-entity fields without a transaction. Permissions with no stored flag
     * report false, so they can never appear in getUsedPermissionsSet.
     */
    override fun getPermissionUsageFlag(permission: CrossPlatformPermission): Boolean =
        withRealm {
            DataStorage.getAppEntity(this).run {
                when (permission) {
                    CrossPlatformPermission.LOCATION -> isLocationPermissionNeeded
                    CrossPlatformPermission.NOTIFICATIONS -> isNotificationsPermissionNeeded
                    else -> false
                }
            }
        }

    /**
     * Makes a separate read for each enum value, so the result holds at most LOCATION and
     * NOTIFICATIONS.
     */
    override fun getUsedPermissionsSet(): Set<CrossPlatformPermission> = CrossPlatformPermission.values()
        .filter { getPermissionUsageFlag(it) }
        .toSet()

    /**
     * Branches are tested top to bottom and the first match wins. NOTIFICATIONS is reported
     * GRANTED before any system check. A denied permission is GRANTABLE when no status is stored
     * yet for its Android code, or when the system would show a rationale. It is DENIED only when
     * the stored status is also denied and no rationale applies. Example: system denied, stored
     * status granted, no rationale matches no branch and throws NoSuchPermissionStatusException.
     */
    fun getPermissionStatus(permission: CrossPlatformPermission): PermissionStatus =
        when {
            permission == CrossPlatformPermission.NOTIFICATIONS -> PermissionStatus.GRANTED
            permission.checkSelf() == PackageManager.PERMISSION_GRANTED || permission.alwaysGrantedForPlatform -> PermissionStatus.GRANTED
            permission.checkSelf() == PackageManager.PERMISSION_DENIED && (PermissionStatusStorage.isNoPermissionStatusInfo(permission.androidCode) || permission.shouldShowRequestPermissionRationale(activity)) -> PermissionStatus.GRANTABLE
            permission.checkSelf() == PackageManager.PERMISSION_DENIED && PermissionStatusStorage.getPermissionStatus(permission.androidCode) == PackageManager.PERMISSION_DENIED && !permission.shouldShowRequestPermissionRationale(activity) -> PermissionStatus.DENIED
            else -> throw PermissionStatus.NoSuchPermissionStatusException("Permission <$permission> doesn't match to any PermissionStatus <${PermissionStatus.values()}>.")
        }

    fun generatePermissionText(permissionsSet: Set<CrossPlatformPermission>): String {
        return permissionsSet.toDescriptionsList().toStringWithPunctuation("fire its programmers: it looks like there’s a bug in the permission code")
    }

    /**
     * Sends the system request only for permissions that are still requestable, leaving out
     * granted and permanently denied ones.
     */
    fun requestPermissions(permissionsSet: Set<CrossPlatformPermission>) {
        val permissionsNotGrantedNotDeniedSet = permissionsSet.filter {
            getPermissionStatus(it) == PermissionStatus.GRANTABLE && it != CrossPlatformPermission.NOTIFICATIONS
        }
        permissionsNotGrantedNotDeniedSet.request(activity)
    }

    /**
     * Shows the pre-permission dialog on the main thread and suspends until it reports the user's choice.
     * @param permissionsSet Set of CrossPlatformPermission enum entities
     * @param introText pre-dialog explanation string
     * @param notNowText text for pre-dialog action button
     * */
    suspend fun prePermissionDialog(permissionsSet: Set<CrossPlatformPermission>, introText: String, notNowText: String): Boolean =
        withContext(Dispatchers.Main) {
            // The dialog callback resumes the continuation with the user's choice. It must fire
            // exactly once, because resuming a continuation twice throws IllegalStateException.
            suspendCoroutine { continuation: Continuation<Boolean> ->
                PrePermissionDialog(activity, permissionsSet, introText, notNowText) { proceededToSystemPrompts: Boolean ->
                    continuation.resume(proceededToSystemPrompts)
                }
                    .show()
            }
        }

    /**
     * Returns boolean
     * @return false if user chose not to proceed to system permission dialogs
     * @return true otherwise.
     * @param permissionsSet Set of CrossPlatformPermission enum entities
     * @param introText pre-dialog explanation string
     * @param notNowText text for pre-dialog action button
     * */
    override suspend fun permissionGateway(
        permissionsSet: Set<CrossPlatformPermission>,
        introText: String,
        notNowText: String
    ): Boolean = withContext(Dispatchers.Main) {
        // Runs the whole flow on the main thread because every step shows a dialog, and the
        // restricted and denied handlers do not switch threads themselves.
        permissionGatewayOnUIThread(permissionsSet, introText, notNowText)
    }

    suspend fun permissionGatewayOnUIThread(permissionsSet: Set<CrossPlatformPermission>, introText: String, notNowText: String): Boolean {
        /**
         * 1. Exit if entry requirements not met
         * 2. Ask for / show permission(s)
         * 3. Ask for / show restricted permission(s)
         * 4. Ask for / show denied permission(s)
         * */

        // 1. Exit if entry requirements not met
        if (permissionsSet.isEmpty()) return true
        // Each filter calls getPermissionStatus again for every permission, which can throw. All
        // three sets are built before any dialog appears, so they reflect the statuses at entry.
        val permissionsNotGrantedNotDeniedSet = permissionsSet.filter {
            getPermissionStatus(it) == PermissionStatus.GRANTABLE
        }.toSet()
        val permissionsRestrictedSet = permissionsSet.filter {
            getPermissionStatus(it) == PermissionStatus.RESTRICTED
        }.toSet()
        val permissionsDeniedSet = permissionsSet.filter {
            getPermissionStatus(it) == PermissionStatus.DENIED
        }.toSet()

        // 2. Ask for / show permission(s)
        if (permissionsNotGrantedNotDeniedSet.isNotEmpty()) {
            // Declining in the pre-permission dialog returns false at once, so the restricted and
            // denied alerts are not shown in that case.
            if (!prePermissionDialog(permissionsNotGrantedNotDeniedSet, introText, notNowText)) return false
        }

        // 3. Ask for / show restricted permission(s)
        handleRestrictedPermissions(permissionsRestrictedSet)

        // 4. Ask for / show denied permission(s)
        handleDeniedPermissions(permissionsDeniedSet)

        // Reaching here only means the user did not decline the pre-permission dialog. True does
        // not mean the permissions are now held.
        return true
    }

    /**
     * Returns true after alert dialog dismiss
     *
     * @return true after alert dialog dismiss
     * @param permissionsSet permissions to process.
     * */
    suspend fun handleRestrictedPermissions(permissionsSet: Set<CrossPlatformPermission>): Boolean {
        // Fast fail
        if (permissionsSet.isEmpty()) return true

        val alertText = buildAlertTextForRestrictedPermissions(permissionsSet)
        // Expects the main thread, which permissionGatewayOnUIThread provides. The OK button and
        // the cancel listener (back press or touch outside) both resume with true. Because
        // dismiss() does not fire the cancel listener, the continuation is resumed only once.
        return suspendCoroutine { continuation: Continuation<Boolean> ->
            AlertDialog.Builder(activity)
                .setMessage(alertText)
                .setPositiveButton(R.string.info_action_ok) { alertDialog, _ ->
                    alertDialog.dismiss()
                    continuation.resume(true)
                }
                .setOnCancelListener {
                    continuation.resume(true)
                }
                .show()
        }
    }

    fun buildAlertTextForRestrictedPermissions(permissionsSet: Set<CrossPlatformPermission>): String {
        // Any size other than one selects the plural wording. An empty set would also get it, but
        // callers return before building text for an empty set.
        val alertTextHead =
            if (permissionsSet.size != 1) R.string.alert_text_permission_restricted_many_head.getResString()
            else R.string.alert_text_permission_restricted_one_head.getResString()
        val permissionsText = generatePermissionText(permissionsSet)
        val alertTextTail =
            if (permissionsSet.size != 1) R.string.alert_text_permission_restricted_many_tail.getResString()
            else R.string.alert_text_permission_restricted_one_tail.getResString()
        // Head, list and tail are joined with no separator, so any spacing must come from the
        // string resources.
        return "$alertTextHead$permissionsText$alertTextTail"
    }

    /**
     * Returns true after alert dialog dismiss
     *
     * @return true after alert dialog dismiss
     * @param permissionsSet permissions to process.
     * */
    override suspend fun handleDeniedPermissions(permissionsSet: Set<CrossPlatformPermission>): Boolean {
        // Fast fail
        if (permissionsSet.isEmpty()) return true

        val alertText = buildAlertTextForDeniedPermissions(permissionsSet)
        // All three exits resume with true, so the result only signals that the alert closed.
        // Choosing settings resumes right after launching them and does not wait for the user to
        // return.
        return suspendCoroutine { continuation: Continuation<Boolean> ->
            AlertDialog.Builder(activity)
                .setMessage(alertText)
                .setPositiveButton(R.string.info_action_open_settings) { alertDialog, _ ->
                    alertDialog.dismiss()
                    activity.openSystemApplicationSettings()
                    continuation.resume(true)
                }
                .setNegativeButton(R.string.info_action_dismiss) { alertDialog, _ ->
                    alertDialog.dismiss()
                    continuation.resume(true)
                }
                .setOnCancelListener {
                    continuation.resume(true)
                }
                .show()
        }
    }

    fun buildAlertTextForDeniedPermissions(permissionsSet: Set<CrossPlatformPermission>): String {
        val alertTextHead = R.string.alert_text_permission_denied_alert.getResString()
        val permissionsText = generatePermissionText(permissionsSet)
        val alertTextTail =
            if (permissionsSet.size != 1) R.string.alert_text_permission_denied_many.getResString()
            else R.string.alert_text_permission_denied_one.getResString()
        // Unlike the restricted text, a space is put after the head, while the tail follows the
        // list directly. The singular tail is used for exactly one permission, the plural
        // otherwise.
        return "$alertTextHead $permissionsText$alertTextTail"
    }
}
