/*
 * Builds coroutine contexts from the Main, Default or IO dispatcher and an optional Job, then uses
 * them either to launch a coroutine in a new scope or to switch context and return a block's
 * result. The three dispatcher functions feed coroutineContext, and the launch and withContext
 * wrappers use those dispatcher functions. When a Job is passed, it becomes the parent, so
 * cancelling it cancels the work.
 */
package com.evsafen.android.extensions

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Suspends for the given number of minutes.
suspend fun Int.delay() = delay(60000 * this.toLong())

/**
 * A null Job gives the dispatcher alone, so the caller then has no outside Job controlling
 * cancellation.
 */
fun CoroutineDispatcher.coroutineContext(job: Job?) =
    job?.let {
        this + it
    } ?: this

fun uiDispatcher(job: Job?) = Dispatchers.Main.coroutineContext(job)

fun bkgDispatcher(job: Job?) = Dispatchers.Default.coroutineContext(job)

fun ioDispatcher(job: Job?) = Dispatchers.IO.coroutineContext(job)

/**
 * Each call makes a new scope, and with no Job CoroutineScope adds its own, so the returned Job is
 * then the only handle for cancelling.
 */
fun uiCoroutine(
    job: Job? = null,
    block: suspend () -> Unit
) = CoroutineScope(uiDispatcher(job)).launch { block() }

fun bkgCoroutine(
    job: Job? = null,
    block: suspend () -> Unit
) = CoroutineScope(bkgDispatcher(job)).launch { block() }

fun ioCoroutine(
    job: Job? = null,
    block: suspend () -> Unit
) = CoroutineScope(ioDispatcher(job)).launch { block() }

/**
 * Suspends the caller until block finishes on the main dispatcher and returns its value.
 */
suspend fun <T : Any?> doOnUi(job: Job? = null, block: suspend () -> T) =
    withContext(uiDispatcher(job)) { block() }

suspend fun <T : Any?> doOnBkg(job: Job? = null, block: suspend () -> T) =
    withContext(bkgDispatcher(job)) { block() }

suspend fun <T : Any?> doOnIo(job: Job? = null, block: suspend () -> T) =
    withContext(ioDispatcher(job)) { block() }
