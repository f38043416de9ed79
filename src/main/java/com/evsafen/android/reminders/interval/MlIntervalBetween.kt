/*
 * Computes the closed gap between two disjoint intervals, using overloads specialised on the
 * variant of the first argument. The generic entry point returns Empty first when the intervals
 * overlap or touch. Otherwise it smart-casts a, so Kotlin binds each call to the matching
 * overload. Each overload then branches on b, often swapping the arguments so that every pairing
 * is solved in one place. The gap includes the facing endpoints of the inputs. Pairings with Empty
 * or Infinite, or with two rays opening the same way, throw IllegalArgumentException once past the
 * overlap check.
 */
package com.evsafen.android.reminders.interval

import kotlin.math.max
import kotlin.math.min

/**
 * Returns the gap between two intervals, or [MlInterval.Empty] when they intersect or touch.
 */
fun between(a: MlInterval, b: MlInterval): MlInterval {
    return when {
        // Runs before any dispatch, so only pairs that neither intersect nor neighbour each other
        // reach the overloads below.
        a intersects b || a neighbourOf b -> MlInterval.Empty
        // Each branch calls the same name, but the smart cast binds it to the more specific
        // overload rather than back to this function; dropping an is check would turn that call
        // into infinite recursion.
        a is MlInterval.Empty -> between(a, b)
        a is MlInterval.Infinite -> between(a, b)
        a is MlInterval.Point -> between(a, b)
        a is MlInterval.LeftSemiInfinite -> between(a, b)
        a is MlInterval.RightSemiInfinite -> between(a, b)
        a is MlInterval.Closed -> between(a, b)
        else -> throw NoWhenBranchMatchedException()
    }
}

fun between(a: MlInterval.Empty, b: MlInterval): Nothing {
    throw IllegalArgumentException("Can't find between interval with Empty")
}

fun between(a: MlInterval.Infinite, b: MlInterval): Nothing {
    throw IllegalArgumentException("Can't find between interval with Infinite")
}

fun between(a: MlInterval.Point, b: MlInterval): MlInterval {
    return when {
        b is MlInterval.Empty -> between(b, a)
        b is MlInterval.Infinite -> between(b, a)
        // Two points give the range between them in either order: 7 and 2 give [2..7].
        b is MlInterval.Point -> MlInterval.Closed(min(a.point, b.point), max(a.point, b.point))
        // For a disjoint pair the point lies right of the left ray, so the gap runs from the ray's
        // end to the point.
        b is MlInterval.LeftSemiInfinite -> MlInterval.Closed(b.end, a.point)
        b is MlInterval.RightSemiInfinite -> MlInterval.Closed(a.point, b.start)
        // Compares the point with start to pick a side: point 2 and [5..8] give [2..5], while
        // point 10 gives [8..10].
        b is MlInterval.Closed -> {
            if (a.point < b.start) {
                MlInterval.Closed(a.point, b.start)
            } else {
                MlInterval.Closed(b.end, a.point)
            }
        }
        else -> throw NoWhenBranchMatchedException()
    }
}

fun between(a: MlInterval.LeftSemiInfinite, b: MlInterval): MlInterval {
    return when {
        b is MlInterval.Empty -> between(b, a)
        b is MlInterval.Infinite -> between(b, a)
        // Two left rays share every value below the smaller end, so no gap can exist.
        b is MlInterval.LeftSemiInfinite
        -> throw IllegalArgumentException("Can't find between interval with 2 left semi-infinite")
        // Swapped so that the point-and-ray case is solved only in the Point overload.
        b is MlInterval.Point -> between(b, a)
        b is MlInterval.RightSemiInfinite -> MlInterval.Closed(a.end, b.start)
        // A Closed disjoint from a left ray lies to its right, so the gap runs from the ray's end
        // to the range's start.
        b is MlInterval.Closed -> MlInterval.Closed(a.end, b.start)
        else -> throw NoWhenBranchMatchedException()
    }
}

fun between(a: MlInterval.RightSemiInfinite, b: MlInterval): MlInterval {
    return when {
        b is MlInterval.Empty -> between(b, a)
        b is MlInterval.Infinite -> between(b, a)
        b is MlInterval.RightSemiInfinite
        -> throw IllegalArgumentException("Can't find between interval with 2 right semi-infinite")
        b is MlInterval.Point -> between(b, a)
        b is MlInterval.LeftSemiInfinite -> between(b, a)
        // A Closed disjoint from a right ray lies to its left, so the gap runs from the range's
        // end to the ray's start.
        b is MlInterval.Closed -> MlInterval.Closed(b.end, a.start)
        else -> throw NoWhenBranchMatchedException()
    }
}

fun between(a: MlInterval.Closed, b: MlInterval): MlInterval {
    return when {
        b is MlInterval.Empty -> between(b, a)
        b is MlInterval.Infinite -> between(b, a)
        b is MlInterval.Point -> between(b, a)
        b is MlInterval.LeftSemiInfinite -> between(b, a)
        b is MlInterval.RightSemiInfinite -> between(b, a)
        // The facing ends bound the gap without knowing which range comes first. For [1..3] and
        // [6..9], min(3, 9) is 3 and max(1, 6) is 6, giving [3..6]; swapping the inputs gives the
        // same result.
        b is MlInterval.Closed -> MlInterval.Closed(min(a.end, b.end), max(a.start, b.start))
        else -> throw NoWhenBranchMatchedException()
    }
}
