/*
 * Maps each first-launch and retention hook of the analytics interface to a fixed event token, all
 * passed to one private logEvent.
 */
package com.evsafen.android.utils

object AnalyticsImpl : IAnalytics {

    override fun logFirstLaunch() {
        logEvent("aarr_acquisition")
    }

    override fun logFirstTaskCreation() {
        logEvent("aarr_activation")
    }

    override fun logFirstLaunchAfter1Day() {
        logEvent("aarr_retention1d")
    }

    override fun logFirstLaunchAfter1Week() {
        logEvent("aarr_retention1w")
    }

    override fun logFirstLaunchAfter1Month() {
        logEvent("aarr_retention1m")
    }

    // Intentionally does nothing
    private fun logEvent(token: String) {
    }

}
