package com.evsafen.android.utils

import org.koin.core.KoinComponent
import org.koin.core.get

import timber.log.Timber

/**
 * Records a throwable in the app's LogHolder, with the file and line where it was thrown.
 */
object ErrorLogHolder : KoinComponent {

    private val logHolder: LogHolder by lazy { get<LogHolder>() }

    fun addError(t: Throwable) {
        Timber.e(t)
        val place = t.stackTrace.firstOrNull()
        logHolder.add(LogHolder.Entry(
                file = place?.fileName ?: "",
                line = place?.lineNumber ?: -1,
                time = System.currentTimeMillis(),
                message = t.toString()))
    }
}
