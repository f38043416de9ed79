package com.evsafen.android.services

/**
 * A callback kept by RuntimeUpdateBlock for a subscriber, run when updates are allowed again.
 */
typealias SubUnsub = () -> Unit
