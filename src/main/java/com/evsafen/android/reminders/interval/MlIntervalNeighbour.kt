/*
 * Decides whether two intervals are adjacent on an integer line: they do not overlap, and a bound
 * of one is exactly 1L from a bound of the other. neighbourOf dispatches on the receiver's
 * subtype. Each neighbour overload answers its own pairing and sends mixed pairs, arguments
 * swapped, to the overload of the simpler type. Bounds that touch or overlap, with a difference of
 * 0 or less, are not neighbours.
 */
package com.evsafen.android.reminders.interval

import kotlin.math.absoluteValue

infix fun MlInterval.neighbourOf(other: MlInterval): Boolean = when (this) {
    is MlInterval.Empty -> this neighbour other
    is MlInterval.Infinite -> this neighbour other
    is MlInterval.Point -> this neighbour other
    is MlInterval.LeftSemiInfinite -> this neighbour other
    is MlInterval.RightSemiInfinite -> this neighbour other
    is MlInterval.Closed -> this neighbour other
}

infix fun MlInterval.Empty.neighbour(interval: MlInterval): Boolean {
    // Empty and Infinite have no finite bound to sit beside, so they are never neighbours of
    // anything.
    return false
}

infix fun MlInterval.Infinite.neighbour(interval: MlInterval): Boolean {
    return false
}

/**
 * Points 4 and 5 are neighbours in either order. In the one-sided cases the point must lie on the
 * bounded side, as point 6 does beside a LeftSemiInfinite ending at 5.
 */
infix fun MlInterval.Point.neighbour(interval: MlInterval): Boolean = when (interval) {
    is MlInterval.Empty -> interval neighbour this
    is MlInterval.Infinite -> interval neighbour this
    is MlInterval.Point -> (this.point - interval.point).absoluteValue == 1L
    is MlInterval.LeftSemiInfinite -> this.point - interval.end == 1L
    is MlInterval.RightSemiInfinite -> interval.start - this.point == 1L
    is MlInterval.Closed -> (interval.start - this.point == 1L) || (this.point - interval.end == 1L)
}

/**
 * Two left-unbounded intervals always share values, so they are never neighbours. An end of 5
 * neighbours a RightSemiInfinite or Closed interval starting at 6.
 */
infix fun MlInterval.LeftSemiInfinite.neighbour(interval: MlInterval): Boolean = when (interval) {
    is MlInterval.Empty -> interval neighbour this
    is MlInterval.Infinite -> interval neighbour this
    is MlInterval.Point -> interval neighbour this
    is MlInterval.LeftSemiInfinite -> false
    is MlInterval.RightSemiInfinite -> interval.start - this.end == 1L
    is MlInterval.Closed -> interval.start - this.end == 1L
}

infix fun MlInterval.RightSemiInfinite.neighbour(interval: MlInterval): Boolean =
        when (interval) {
            is MlInterval.Empty -> interval neighbour this
            is MlInterval.Infinite -> interval neighbour this
            is MlInterval.Point -> interval neighbour this
            is MlInterval.LeftSemiInfinite -> interval neighbour this
            is MlInterval.RightSemiInfinite -> false
            is MlInterval.Closed -> this.start - interval.end == 1L
        }

infix fun MlInterval.Closed.neighbour(interval: MlInterval): Boolean =
        when (interval) {
            is MlInterval.Empty -> interval neighbour this
            is MlInterval.Infinite -> interval neighbour this
            is MlInterval.Point -> interval neighbour this
            is MlInterval.LeftSemiInfinite -> interval neighbour this
            is MlInterval.RightSemiInfinite -> interval neighbour this
            is MlInterval.Closed ->
                (interval.start - this.end == 1L) || (this.start - interval.end == 1L)
        }

/**
 * Zero or one interval has no pair to test and counts as having no neighbours.
 */
val List<MlInterval>.hasNotNeighbours: Boolean
    get() = if (size > 1) traverseAllPairsNot { lhs, rhs -> lhs neighbourOf rhs } else true
