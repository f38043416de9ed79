package com.evsafen.android.extensions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.DisplayMetrics

val Activity.dpWidth: Float
    get() {
        val displayMetrics = DisplayMetrics()
        // Width in pixels divided by density gives dp, e.g. 1080 px at density 3.0 is 360 dp.
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val widthPx = displayMetrics.widthPixels.toFloat()
        return widthPx / this.resources.displayMetrics.density
    }

/**
 * Opens this app's page in the system settings, where the user can grant denied permissions.
 */
fun Activity.openSystemApplicationSettings() {
    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
