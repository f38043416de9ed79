/*
 * Sends ILogger output to Android logcat under the interface's tag, mapping each level to the
 * matching Log call; plain messages go through log and throwables through logThrowable.
 */
package com.evsafen.android.utils

import android.util.Log
import com.evsafen.core.ILogger

class AndroidLogcatLogger : ILogger {

    override val tag: String
        get() = super.tag

    override fun i(message: String) {
        super.i(message)
    }

    override fun log(level: ILogger.Level, message: String) {
        when (level) {
            ILogger.Level.VERBOSE -> Log.v(tag, message)
            ILogger.Level.INFO -> Log.i(tag, message)
            ILogger.Level.DEBUG -> Log.d(tag, message)
            ILogger.Level.WARNING -> Log.w(tag, message)
            ILogger.Level.ERROR -> Log.e(tag, message)
            // ASSERT is written at error level, the same as ERROR; any level not listed writes
            // nothing.
            ILogger.Level.ASSERT -> Log.e(tag, message)
            else -> Unit
        }
    }

    override fun logThrowable(level: ILogger.Level, throwable: Throwable) {
        when (level) {
            // The throwable's message becomes the log text, and Log appends its stack trace.
            ILogger.Level.VERBOSE -> Log.v(tag, throwable.message, throwable)
            ILogger.Level.INFO -> Log.i(tag, throwable.message, throwable)
            ILogger.Level.DEBUG -> Log.d(tag, throwable.message, throwable)
            ILogger.Level.WARNING -> Log.w(tag, throwable.message, throwable)
            ILogger.Level.ERROR -> Log.e(tag, throwable.message, throwable)
            ILogger.Level.ASSERT -> Log.e(tag, throwable.message, throwable)
            else -> Unit
        }
    }

    override fun e(throwable: Throwable) {
        super.e(throwable)
    }
}
