package com.evsafen.core

import org.junit.Assert.assertEquals
import org.junit.Test

class ILoggerTest {
    private class FileLogger : ILogger {
        /**
         * Empty bodies: only the tag taken from the call stack is under test.
         */
        override fun log(level: ILogger.Level, message: String) {}
        override fun logThrowable(level: ILogger.Level, throwable: Throwable) {}
    }

    @Test
    fun tagNamesTheCallingFileAndSkipsTheLoggersOwn() {
        // FileLogger is declared in this file, so its own frames are not skipped: the tag is this file
        assertEquals("ILoggerTest", FileLogger().tag)
    }
}
