/*
 * Two-state outcome of an import: success, or an error with an optional throwable.
 */
package com.evsafen.android.free

sealed class ImportResult {
    object Success : ImportResult()
    data class Error(val throwable: Throwable? = null) : ImportResult()
}
