package com.evsafen.android.permissions

import android.Manifest
import android.app.Activity

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.evsafen.android.extensions.appContext

/**
 * The permissions the app uses, with the Android permission behind each.
 * alwaysGrantedForPlatform: this Android version grants it without asking.
 */
enum class CrossPlatformPermission(val androidCode: String, val alwaysGrantedForPlatform: Boolean, val description: String) {
    LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, false, "location"),
    // An app targeting API 30 asks for no notification permission: Android grants it or prompts
    // by itself.
    NOTIFICATIONS("android.permission.POST_NOTIFICATIONS", true, "notifications"),
    READ_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE, false, "storage");

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    fun checkSelf(): Int = ContextCompat.checkSelfPermission(appContext, androidCode)

    /**
     * Android answers false before the first request and after the user has chosen not to be asked
     * again.
     */
    fun shouldShowRequestPermissionRationale(activity: Activity): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, androidCode)
}

/**
 * Shows the system prompt for these permissions; the result reaches the activity's
 * onRequestPermissionsResult. An empty collection asks nothing.
 */
fun Collection<CrossPlatformPermission>.request(activity: Activity, requestCode: Int = 0) {
    if (isEmpty()) return
    // distinct asks once for an entry that appears more than once in the collection.
    ActivityCompat.requestPermissions(activity, map { it.androidCode }.distinct().toTypedArray(), requestCode)
}

/**
 * The order follows the set's iteration order.
 */
fun Set<CrossPlatformPermission>.toDescriptionsList(): List<String> = map { it.description }
