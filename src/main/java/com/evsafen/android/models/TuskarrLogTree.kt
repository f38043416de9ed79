/*
 * A Timber tree that sends each log line to Crashlytics as "level/tag: message" and records any
 * throwable there. It then logs to logcat through DebugTree, with "[Tuskarr]" appended to the tag.
 */
package com.evsafen.android.models

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class TuskarrLogTree : Timber.DebugTree() {

    override fun log(priority: Int, tagParam: String?, message: String, t: Throwable?) {
        val tag = "$tagParam[Tuskarr]"
        FirebaseCrashlytics.getInstance().apply {
            log("${getLevel(priority)}/$tag: $message")
            if (t != null) { recordException(t) }
        }
        super.log(priority, tag, message, t)
    }

    /**
     * Priorities that are not standard Log levels map to "?".
     */
    fun getLevel(priority: Int) = when (priority) {
        Log.ASSERT -> "A"
        Log.ERROR -> "E"
        Log.WARN -> "W"
        Log.INFO -> "I"
        Log.DEBUG -> "D"
        Log.VERBOSE -> "V"
        else -> "?"
    }
}
