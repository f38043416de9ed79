/*
 * Calls a blocking function on the current thread from suspending code, resuming with its result.
 */
package com.evsafen.core

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun <T> suspendBlockingMethod(function: () -> T): T = suspendCoroutine { it.resume(function()) }
