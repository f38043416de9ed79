/*
 * Computes the intersection of single intervals and of lists of intervals. The intersection
 * extension dispatches on the receiver's subtype to an intersect overload. Each overload handles
 * its own pairing and hands mixed pairs, arguments swapped, to the overload of the simpler type,
 * in the order Empty, Infinite, Point, then semi-infinite. So every pair is resolved after at most
 * one swap. List intersection is built on the single-interval form, and the overlap tests compare
 * its result with Empty.
 */
package com.evsafen.android.reminders.interval

import kotlin.math.max
import kotlin.math.min

infix fun MlInterval.intersection(other: MlInterval): MlInterval = when (this) {
    is MlInterval.Empty -> intersect(this, other)
    is MlInterval.Infinite -> intersect(this, other)
    is MlInterval.Point -> intersect(this, other)
    is MlInterval.LeftSemiInfinite -> intersect(this, other)
    is MlInterval.RightSemiInfinite -> intersect(this, other)
    is MlInterval.Closed -> intersect(this, other)
}

infix fun MlInterval.intersects(other: MlInterval): Boolean {
    // A pair whose overlap is a single Point still counts as intersecting.
    return intersection(other) != MlInterval.Empty
}

val List<MlInterval>.hasNotIntersections: Boolean
    get() = if (size > 1) traverseAllPairsNot { lhs, rhs -> lhs intersects rhs } else true

val List<MlInterval>.hasIntersections: Boolean get() = !hasNotIntersections

// Lists with overlapping members are normalized before intersecting
infix fun List<MlInterval>.intersection(other: List<MlInterval>): List<MlInterval> {
    // The recursive call takes the other branch only if neither normalized list still reports an
    // overlap.
    return if (this.hasIntersections || other.hasIntersections) {
        val normalizedThis = this.normalize()
        val normalizedOther = other.normalize()
        normalizedThis intersection normalizedOther
    } else
        if (this.isEmpty() || other.isEmpty()) {
            listOf()
        } else
            (this to other).traverseAccumulate { lhs, rhs ->
                lhs intersection rhs
            }
                .filterNot { it == MlInterval.Empty }
}

fun List<List<MlInterval>>.activationIntervalsIntersection(): List<MlInterval> {
    return if (isEmpty()) {
        listOf()
    } else {
        // Folds the lists from left to right. A single list is returned as it is, without
        // normalizing.
        reduce { lhs, rhs ->
            lhs intersection rhs
        }
    }
}

fun List<MlInterval>.intersectWithInterval(interval: MlInterval): List<MlInterval> {
    return this intersection listOf(interval)
}

fun intersect(empty: MlInterval.Empty, interval: MlInterval): MlInterval {
    return empty
}

fun intersect(infinite: MlInterval.Infinite, interval: MlInterval): MlInterval = interval

fun intersect(point: MlInterval.Point, interval: MlInterval): MlInterval {
    return if (interval.contains(point.point)) {
        point
    } else {
        MlInterval.Empty
    }
}

fun intersect(infinite: MlInterval.LeftSemiInfinite, interval: MlInterval): MlInterval = when (interval) {
    is MlInterval.Empty -> intersect(interval, infinite)
    is MlInterval.Infinite -> intersect(interval, infinite)
    is MlInterval.Point -> intersect(interval, infinite)
    is MlInterval.LeftSemiInfinite -> MlInterval.LeftSemiInfinite(min(infinite.end, interval.end))
    is MlInterval.RightSemiInfinite -> if (infinite.end == interval.start) {
        MlInterval.Point(infinite.end)
    } else {
        // With end 7 and start 3 the result is Closed(3, 7), and with end 2 it is Empty. Equal
        // bounds give a Point, so both ends count as inclusive.
        if (infinite.end > interval.start) {
            MlInterval.Closed(interval.start, infinite.end)
        } else {
            MlInterval.Empty
        }
    }
    is MlInterval.Closed ->
        if (infinite.end < interval.start)
            MlInterval.Empty
        else if (infinite.end == interval.start)
            MlInterval.Point(infinite.end)
        else if (infinite.end in interval)
            // Reached when end falls inside the closed range. If end lies past it, as with end 10
            // and [3, 8], the whole closed interval is returned.
            MlInterval.Closed(interval.start, infinite.end)
        else
            interval
}

fun intersect(infinite: MlInterval.RightSemiInfinite, interval: MlInterval): MlInterval = when (interval) {
    is MlInterval.Empty -> intersect(interval, infinite)
    is MlInterval.Infinite -> intersect(interval, infinite)
    is MlInterval.Point -> intersect(interval, infinite)
    is MlInterval.LeftSemiInfinite -> intersect(interval, infinite)
    is MlInterval.RightSemiInfinite -> MlInterval.RightSemiInfinite(max(infinite.start, interval.start))
    is MlInterval.Closed ->
        if (infinite.start > interval.end)
            MlInterval.Empty
        else if (infinite.start == interval.end)
            MlInterval.Point(infinite.start)
        else if (infinite.start in interval)
            MlInterval.Closed(infinite.start, interval.end)
        else
            interval
}

fun intersect(closed: MlInterval.Closed, interval: MlInterval): MlInterval = when (interval) {
    is MlInterval.Empty -> intersect(interval, closed)
    is MlInterval.Infinite -> intersect(interval, closed)
    is MlInterval.Point -> intersect(interval, closed)
    is MlInterval.LeftSemiInfinite -> intersect(interval, closed)
    is MlInterval.RightSemiInfinite -> intersect(interval, closed)
    is MlInterval.Closed -> {
        // Order the two intervals by their start
        val (leftInterval, rightInterval) =
            if (closed.start < interval.start) closed to interval
            else interval to closed

        // For [1, 5] and [3, 9], the end 5 lies in [3, 9], giving Closed(3, 5). For [1, 9] and [3,
        // 5], the right interval lies inside and is returned. With equal starts the argument
        // interval is taken as the left one.
        if (leftInterval.end < rightInterval.start)
            MlInterval.Empty
        else if (leftInterval.end == rightInterval.start)
            MlInterval.Point(leftInterval.end)
        else if (leftInterval.end in rightInterval)
            MlInterval.Closed(rightInterval.start, leftInterval.end)
        else
            rightInterval
    }
}
