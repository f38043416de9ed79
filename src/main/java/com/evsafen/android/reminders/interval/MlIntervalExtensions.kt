/*
 * Helpers that turn context activation-interval sequences into bounded interval lists for
 * reminders, and that merge and compare those intervals. For each context,
 * nearestIntervalsOfContexts picks a fixed interval or calls toIntervalsList. That function cuts
 * the sequence with getListFromInterval and clips left-open intervals with fixLeftInfiniteBound.
 * Open bounds read as Long extremes, so they sort as earliest or latest.
 */
package com.evsafen.android.reminders.interval

import com.evsafen.android.date.MlDateTime
import com.evsafen.android.extensions.without
import com.evsafen.android.models.MlIntervalsSequence
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.logics.activationIntervals
import timber.log.Timber

fun List<MlInterval>.normalize(): List<MlInterval> {
    // Each pass unions the first interval with every later one that intersects or neighbours the
    // growing accumulator, then recurses until no such pair remains.
    tailrec fun List<MlInterval>.mergeOverlapping(): List<MlInterval> {
        if (size <= 1 || (hasNotIntersections && hasNotNeighbours)) {
            return this
        }
        var accumulator = first()
        val remaining = without(accumulator)
        val collected = mutableListOf(accumulator)
        if (remaining.any { it intersects accumulator || it neighbourOf accumulator }) {
            for (x in remaining) {
                if (x intersects accumulator || x neighbourOf accumulator) {
                    accumulator.union(x).also {
                        // Two touching intervals must union into exactly one interval, or this
                        // throws IllegalArgumentException.
                        require(it.size == 1)
                        accumulator = it.first()
                        collected.add(x)
                    }
                }
            }
        }
        // The merged interval is appended at the end. If the first interval found no partner, it
        // simply moves to the back, so the next pass starts from a different element.
        return (this - collected + listOf(accumulator)).mergeOverlapping()
    }
    return mergeOverlapping()
}

/**
 * Empty and left-open intervals read as Long.MIN_VALUE.
 */
val MlInterval.startValue: Long
    get() = startOrNull ?: Long.MIN_VALUE

val MlInterval.startOrNull: Long?
    get() = when (this) {
        is MlInterval.Empty -> null
        is MlInterval.Infinite -> null
        is MlInterval.LeftSemiInfinite -> null
        is MlInterval.Point -> point
        is MlInterval.RightSemiInfinite -> start
        is MlInterval.Closed -> start
    }

val MlInterval.endValue: Long
    get() = endOrNull ?: Long.MAX_VALUE

val MlInterval.endOrNull: Long?
    get() = when (this) {
        is MlInterval.Empty -> null
        is MlInterval.Infinite -> null
        is MlInterval.RightSemiInfinite -> null
        is MlInterval.Point -> point
        is MlInterval.LeftSemiInfinite -> end
        is MlInterval.Closed -> end
    }

/**
 * Returns false on the first pair i < k where block holds. Lists of size 0 or 1 give an empty
 * range and return true.
 */
inline fun <T> List<T>.traverseAllPairsNot(block: (T, T) -> Boolean): Boolean {
    for (i in 0 until size - 1) {
        for (k in i + 1 until size) {
            if (block(this[i], this[k])) {
                return false
            }
        }
    }
    return true
}

/**
 * Builds one result for every (i, k) pair, so two lists of size 2 and 3 give 6 results, with the
 * first list as the outer loop.
 */
inline fun <T> Pair<List<T>, List<T>>.traverseAccumulate(block: (T, T) -> T): List<T> {
    val one = first
    val two = second
    val result = mutableListOf<T>()
    one.forEach { i ->
        two.forEach { k ->
            result.add(block(i, k))
        }
    }
    return result
}

fun Set<ContextEntity>.nearestIntervalsOfContexts(
    from: Long,
    span: Long,
): List<List<MlInterval>> {
    val contextsIntervals = map { ctx ->
        when {
            // A manual, forced context is always active, while a manual, unforced one is never
            // active.
            ctx.manual && ctx.forced -> {
                listOf(MlInterval.Infinite)
            }
            ctx.manual && !ctx.forced -> {
                listOf(MlInterval.Empty)
            }
            else -> {
                ctx.rootCondition?.data.activationIntervals(MlDateTime(from), null)
                    .toIntervalsList(from, from + span)
            }
        }
    }

    // If every list is empty, a single empty list is returned instead. A list holding Empty counts
    // as non-empty.
    return if (contextsIntervals.isNotEmpty() && contextsIntervals.any { it.isNotEmpty() }) {
        contextsIntervals
    } else {
        listOf(emptyList())
    }
}

fun MlIntervalsSequence.toIntervalsList(
    from: Long,
    to: Long
): List<MlInterval> {
    val intervals: List<MlInterval> = if (from < to) {
        getListFromInterval(this, from, to)
            .map { fixLeftInfiniteBound(it, from) }
    } else {
        listOf()
    }
    Timber.d("REMPC: activationIntervals = $this")
    Timber.d("REMPC: intervalsList = $intervals")
    return intervals
}

/**
 * With from = 10, Point(5) is skipped. Taking stops at the first interval starting after to, or
 * after 100 intervals.
 */
fun getListFromInterval(sequence: MlIntervalsSequence, from: Long, to: Long) = sequence
    .skipWhile { it.endValue < from }
    .takeWhileIndexed { index, interval ->
        // sequence of intervals can be infinite too, it needs some limitation
        (index < 100) && (to >= interval.startValue)
    }

/**
 * LeftSemiInfinite(end = 50) with from = 20 becomes Closed(20, 50). With from = 60 it becomes
 * Empty.
 */
fun fixLeftInfiniteBound(it: MlInterval, from: Long) = when (it) {
    MlInterval.Infinite -> MlInterval.RightSemiInfinite(from)
    is MlInterval.LeftSemiInfinite ->
        if (from < it.end) MlInterval.Closed(from, it.end) else MlInterval.Empty
    else -> it
}
