/*
 * Computes the union of two MlInterval values as a list holding either one merged interval or the
 * two inputs kept apart. union picks the united overload for the receiver's concrete type. Each
 * overload handles argument types at or after its own in the order Empty, Infinite, Point,
 * LeftSemiInfinite, RightSemiInfinite, Closed. Earlier types are handed back by calling their
 * overload with the receiver as the argument, so each pair of types is solved in one place.
 * Whether pieces merge depends on neighbourOf and contains.
 */
package com.evsafen.android.reminders.interval

/**
 * The when is exhaustive over the six subtypes with no else, so a new subtype must be added here
 * and to every united overload.
 */
fun MlInterval.union(other: MlInterval): List<MlInterval> = when(this) {
    is MlInterval.Empty -> this.united(other)
    is MlInterval.Infinite -> this.united(other)
    is MlInterval.Point -> this.united(other)
    is MlInterval.LeftSemiInfinite -> this.united(other)
    is MlInterval.RightSemiInfinite -> this.united(other)
    is MlInterval.Closed -> this.united(other)
}

/**
 * Empty adds nothing, so the argument comes back unchanged; Empty with Empty gives a one-element
 * list holding Empty.
 */
fun MlInterval.Empty.united(interval: MlInterval): List<MlInterval>  = listOf(interval)
/**
 * The argument is ignored because Infinite already covers it.
 */
fun MlInterval.Infinite.united(interval: MlInterval): List<MlInterval>  = listOf(MlInterval.Infinite)
fun MlInterval.Point.united(interval: MlInterval): List<MlInterval> = when(interval) {
    is MlInterval.Empty -> interval.united(this)
    is MlInterval.Infinite -> interval.united(this)
    is MlInterval.Point -> {
        // If neighbourOf holds for points 4 and 3, the result is Closed(3, 4), whichever side
        // holds the smaller point.
        if (this neighbourOf interval) {
            listOf(MlInterval.Closed(
                    minOf(this.point, interval.point),
                    maxOf(this.point, interval.point)
            ))
        } else {
            // Separate points are listed smallest first, and equal points collapse to one.
            when {
                this.point < interval.point -> listOf(this, interval)
                this.point > interval.point -> listOf(interval, this)
                else -> listOf(this)
            }
        }
    }
    is MlInterval.LeftSemiInfinite -> {
        // A point inside the ray is absorbed, and a neighbouring point rebuilds the ray as
        // LeftSemiInfinite(point).
        when {
            interval.contains(this.point) -> listOf(interval)
            this neighbourOf interval -> listOf(MlInterval.LeftSemiInfinite(this.point))
            else -> listOf(this, interval)
        }
    }
    is MlInterval.RightSemiInfinite -> {
        // Same cases as the LeftSemiInfinite branch, with the ray rebuilt as
        // RightSemiInfinite(point).
        when {
            interval.contains(this.point) -> listOf(interval)
            this neighbourOf interval -> listOf(MlInterval.RightSemiInfinite(this.point))
            else -> listOf(interval, this)
        }
    }
    is MlInterval.Closed -> {
        // A neighbouring point stretches the range, and min and max keep whichever bound lies
        // further out: if neighbourOf holds for point 2 and [3, 8], the result is Closed(2, 8).
        if (this neighbourOf interval) {
            listOf(MlInterval.Closed(
                    minOf(this.point, interval.start),
                    maxOf(this.point, interval.end)
            ))
        } else {
            // A point outside the range is listed on its own side; a point between start and end
            // is already covered, so only the range is returned.
            when {
                this.point < interval.start -> listOf(this, interval)
                this.point > interval.end -> listOf(interval, this)
                else -> listOf(interval)
            }
        }
    }
}
fun MlInterval.LeftSemiInfinite.united(interval: MlInterval): List<MlInterval> = when(interval) {
    is MlInterval.Empty -> interval.united(this)
    is MlInterval.Infinite -> interval.united(this)
    is MlInterval.Point -> interval.united(this)
    is MlInterval.LeftSemiInfinite -> listOf(MlInterval.LeftSemiInfinite(maxOf(this.end, interval.end)))
    is MlInterval.RightSemiInfinite -> {
        // Opposite rays cover the whole line once they touch or overlap. End 5 with start 3 passes
        // end >= start and gives Infinite; end 2 with start 3 stays as two pieces unless
        // neighbourOf holds.
        when {
            this neighbourOf interval -> listOf(MlInterval.Infinite)
            this.end >= interval.start -> listOf(MlInterval.Infinite)
            else -> listOf(this, interval)
        }
    }
    is MlInterval.Closed -> {
        // Merging keeps the larger end: end 5 with [3, 8] gives LeftSemiInfinite(8), and with [1,
        // 4] it keeps end 5. Only a range starting past the end stays separate.
        if (this neighbourOf interval) {
            listOf(MlInterval.LeftSemiInfinite(maxOf(this.end, interval.end)))
        } else {
            if (this.end < interval.start) {
                listOf(this, interval)
            } else {
                listOf(MlInterval.LeftSemiInfinite(maxOf(this.end, interval.end)))
            }
        }
    }
}
fun MlInterval.RightSemiInfinite.united(interval: MlInterval): List<MlInterval> = when(interval) {
    is MlInterval.Empty -> interval.united(this)
    is MlInterval.Infinite -> interval.united(this)
    is MlInterval.Point -> interval.united(this)
    is MlInterval.LeftSemiInfinite -> interval.united(this)
    is MlInterval.RightSemiInfinite -> listOf(MlInterval.RightSemiInfinite(minOf(this.start, interval.start)))
    is MlInterval.Closed -> {
        // This mirrors the LeftSemiInfinite case with the smaller start winning: start 4 with [1,
        // 6] gives RightSemiInfinite(1). A range ending before the start is listed first.
        if (this neighbourOf interval) {
            listOf(MlInterval.RightSemiInfinite(minOf(this.start, interval.start)))
        } else {
            if (this.start > interval.end) {
                listOf(interval, this)
            } else {
                listOf(MlInterval.RightSemiInfinite(minOf(this.start, interval.start)))
            }
        }
    }
}
fun MlInterval.Closed.united(interval: MlInterval): List<MlInterval> = when(interval) {
    is MlInterval.Empty -> interval.united(this)
    is MlInterval.Infinite -> interval.united(this)
    is MlInterval.Point -> interval.united(this)
    is MlInterval.LeftSemiInfinite -> interval.united(this)
    is MlInterval.RightSemiInfinite -> interval.united(this)
    is MlInterval.Closed -> {
        // Orders the pair by start; on equal starts the argument becomes closedLeft.
        val (closedLeft, closedRight) = if (this.start < interval.start) this to interval else interval to this
        // The pair merges from the left start to the right end. For example, [1, 5] and [4, 9]
        // give [1, 9] when contains(5) is true for [4, 9].
        if (closedLeft neighbourOf closedRight || closedRight.contains(closedLeft.end)) {
            listOf(MlInterval.Closed(closedLeft.start, closedRight.end))
        } else {
            // A gap keeps both ranges. Otherwise closedRight starts before closedLeft.end but does
            // not hold it, as with [1, 10] and [3, 5], so only closedLeft is kept.
            if (closedLeft.end < closedRight.start) {
                listOf(closedLeft, closedRight)
            } else {
                listOf(closedLeft)
            }
        }
    }
}
