/*
 * Holds a token value, which may be null, and whether encryption is enabled.
 */
package com.evsafen.android.models

data class Token(val value: String?, val isEncryptionEnabled: Boolean)
