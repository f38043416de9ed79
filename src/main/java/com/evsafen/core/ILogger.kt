/*
 * Defines a logging sink in which implementers supply log and logThrowable, while the interface
 * adds a tag taken from the caller's file and shortcuts for the info and error levels.
 */
package com.evsafen.core

interface ILogger {
    enum class Level {
        VERBOSE, INFO, DEBUG, WARNING, ERROR, ASSERT
    }

    val tag: String
        get() {
            // Walks a fresh stack trace, dropping the leading frames from the implementer's file
            // or ILogger.kt. A call from MainActivity.kt yields MainActivity; if no frame remains,
            // the tag is ∀.
            return Throwable().stackTrace
                .mapNotNull { it.fileName }
                // skip the frames that belong to the logger itself
                .dropWhile { fileName ->
                    val loggerFileNames = listOf("${this::class.simpleName}.kt", "${ILogger::class.simpleName}.kt")
                    fileName in loggerFileNames
                }
                .firstOrNull()
                ?.removeSuffix(".kt")
                ?.removeSuffix(".java")
                ?: "∀"
        }

    fun log(level: Level, message: String)

    fun logThrowable(level: Level, throwable: Throwable)

    /**
     * Info
     */
    fun i(message: String) {
        log(Level.INFO, message)
    }

    /**
     * Error
     */
    fun e(throwable: Throwable) {
        logThrowable(Level.ERROR, throwable)
    }
}
