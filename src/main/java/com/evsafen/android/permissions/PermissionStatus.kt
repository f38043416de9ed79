package com.evsafen.android.permissions

/**
 * GRANTED: usable. GRANTABLE: the system prompt can still appear. DENIED: only the app settings
 * can change it. RESTRICTED: the device does not allow it.
 */
enum class PermissionStatus {
    GRANTED, GRANTABLE, DENIED, RESTRICTED;

    /**
     * This extends Exception, so it is checked for Java callers; Kotlin callers need not catch it.
     */
    class NoSuchPermissionStatusException(message: String) : Exception(message)
}
