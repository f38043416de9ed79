/*
 * Covers the interval algebra on MlInterval: Empty, Point, Closed, LeftSemiInfinite (everything up
 * to its bound), RightSemiInfinite (everything from its bound) and Infinite. intersection returns
 * one interval and must not depend on operand order. union returns an ascending list that joins
 * overlapping intervals and neighbours one apart, and between returns the gap with both ends
 * included. For lists, intersection normalizes each side and then meets every pair.
 * MlIntervalsSequence.Straight produces intervals from a first interval and a step; inverted()
 * yields the gaps, and toIntervalsList cuts the sequence to a window.
 */
package com.evsafen.android.reminders.interval

import com.evsafen.android.models.MlIntervalsSequence
import com.evsafen.android.reminders.interval.MlInterval.Closed
import com.evsafen.android.reminders.interval.MlInterval.Empty
import com.evsafen.android.reminders.interval.MlInterval.Infinite
import com.evsafen.android.reminders.interval.MlInterval.LeftSemiInfinite
import com.evsafen.android.reminders.interval.MlInterval.Point
import com.evsafen.android.reminders.interval.MlInterval.RightSemiInfinite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The interval algebra the reminders algorithm rests on (bounds are inclusive, values are Long). */
class MlIntervalRulesTest {

    @Test
    fun intersectionKeepsTheCommonPart() {
        // [1,6] ∩ [4,9] keeps 4..6.
        assertEquals(Closed(4, 6), Closed(1, 6) intersection Closed(4, 9))
        assertEquals(Closed(3, 4), Closed(1, 9) intersection Closed(3, 4))
        assertEquals(Point(5), LeftSemiInfinite(5) intersection RightSemiInfinite(5))
        // Intervals that share only an end meet in a Point, not in Empty.
        assertEquals(Point(3), Closed(1, 3) intersection Closed(3, 7))
        assertEquals(Empty, Closed(1, 3) intersection Closed(5, 7))
        assertEquals(Closed(2, 6), LeftSemiInfinite(6) intersection Closed(2, 9))
        assertEquals(Closed(4, 9), RightSemiInfinite(4) intersection Closed(1, 9))
        // Up to 8 meeting from 3 gives the closed range 3..8.
        assertEquals(Closed(3, 8), LeftSemiInfinite(8) intersection RightSemiInfinite(3))
        assertEquals(Closed(1, 2), Infinite intersection Closed(1, 2))
        assertEquals(Empty, Empty intersection Infinite)
        assertEquals(Empty, Point(4) intersection Closed(5, 9))
    }

    @Test
    fun intersectionDoesNotDependOnTheOrder() {
        val all = listOf(Empty, Infinite, Point(5), LeftSemiInfinite(5), RightSemiInfinite(3),
            Closed(1, 4), Closed(4, 8), Closed(9, 12))
        // All 8 samples against each other, 64 ordered pairs, including each with itself.
        for (a in all) for (b in all) assertEquals("$a ∩ $b", a intersection b, b intersection a)
    }

    @Test
    fun neighboursAreOneApartAndDoNotOverlap() {
        // Neighbours have bounds exactly one apart and no common value. Closed(1, 4) and Closed(4,
        // 8) share 4, so they intersect but are not neighbours.
        assertTrue(Point(4) neighbourOf Point(5))
        assertTrue(Point(3) neighbourOf Closed(4, 8))
        assertTrue(Closed(1, 3) neighbourOf Closed(4, 8))
        assertTrue(LeftSemiInfinite(3) neighbourOf RightSemiInfinite(4))
        assertFalse(Closed(1, 4) neighbourOf Closed(4, 8))
        assertFalse(Closed(1, 3) neighbourOf Closed(5, 8))
        // Infinite has no outside, so it is never a neighbour.
        assertFalse(Infinite neighbourOf Point(1))
        assertTrue(Closed(1, 4) intersects Closed(4, 8))
        assertFalse(Closed(1, 3) intersects Closed(4, 8))
    }

    @Test
    fun unionMergesOverlappingAndNeighbouringIntervals() {
        assertEquals(listOf(Closed(1, 8)), Closed(1, 5).union(Closed(3, 8)))
        assertEquals(listOf(Closed(1, 8)), Closed(4, 8).union(Closed(1, 3)))
        assertEquals(listOf(Closed(1, 5)), Closed(1, 5).union(Closed(3, 4)))
        // The result is ascending whichever operand is the receiver. 4 lies between 3 and 5, so
        // two intervals remain.
        assertEquals(listOf(Closed(1, 3), Closed(5, 8)), Closed(5, 8).union(Closed(1, 3)))
        // Neighbouring points join into a Closed.
        assertEquals(listOf(Closed(4, 5)), Point(4).union(Point(5)))
        assertEquals(listOf(Point(2), Point(7)), Point(7).union(Point(2)))
        // Up to 5 together with from 3 covers every value.
        assertEquals(listOf(Infinite), LeftSemiInfinite(5).union(RightSemiInfinite(3)))
        // [2,9] ∪ (..4] = (..9]: the finite upper bound 9 is kept.
        assertEquals(listOf(LeftSemiInfinite(9)), Closed(2, 9).union(LeftSemiInfinite(4)))
        assertEquals(listOf(RightSemiInfinite(1)), RightSemiInfinite(5).union(Closed(1, 4)))
        assertEquals(listOf(Closed(2, 3)), Empty.union(Closed(2, 3)))
        assertEquals(listOf(Infinite), Closed(2, 3).union(Infinite))
    }

    @Test
    fun listIntersectionMeetsEveryPairAndNormalizesFirst() {
        // two contexts: one active 1..10 and 20..30, the other 5..25
        assertEquals(listOf(Closed(5, 10), Closed(20, 25)),
            listOf(Closed(1, 10), Closed(20, 30)) intersection listOf(Closed(5, 25)))
        // overlapping members are merged before intersecting, so nothing is counted twice
        assertEquals(listOf(Closed(2, 6)),
            listOf(Closed(1, 4), Closed(3, 8)) intersection listOf(Closed(2, 6)))
        // Lists that never meet give an empty list, not a list holding Empty.
        assertEquals(emptyList<MlInterval>(), listOf(Closed(1, 2)) intersection listOf(Closed(5, 6)))
        // All three lists meet: [1,10] ∩ [5,20] ∩ [0,8] = [5,8].
        assertEquals(listOf(Closed(5, 8)),
            listOf(listOf(Closed(1, 10)), listOf(Closed(5, 20)), listOf(Closed(0, 8))).activationIntervalsIntersection())
        // normalize merges [1,4] and [3,8] into [1,8], which is then cut to start at 3.
        assertEquals(listOf(Closed(3, 8)), listOf(Closed(1, 4), Closed(3, 8)).normalize().let {
            it intersection listOf(RightSemiInfinite(3)) })
    }

    @Test
    fun gapBetweenIntervalsIncludesTheirEnds() {
        // The gap keeps both ends, 3 and 6, and the argument order does not matter.
        assertEquals(Closed(3, 6), between(Closed(1, 3), Closed(6, 9)))
        assertEquals(Closed(3, 6), between(Closed(6, 9), Closed(1, 3)))
        assertEquals(Closed(3, 7), between(Point(7), Point(3)))
        // The gap between (..5] and [8..) is [5,8].
        assertEquals(Closed(5, 8), between(LeftSemiInfinite(5), RightSemiInfinite(8)))
        // through the general entry (as MlIntervalsSequence.Inverted calls it): no gap when they meet or touch
        val meeting: MlInterval = Closed(1, 4)
        val touching: MlInterval = Closed(1, 3)
        val right: MlInterval = Closed(4, 8)
        // Through MlInterval-typed arguments, overlapping intervals (both hold 4) and neighbours
        // (3 and 4) leave no gap.
        assertEquals(Empty, between(meeting, right))
        assertEquals(Empty, between(touching, right))
        assertEquals(Closed(4, 8), between(Point(4) as MlInterval, Point(8)))
    }

    @Test
    fun invertedSequenceYieldsTheGaps() {
        // active 10..20, then every 100 ms again
        val straight = MlIntervalsSequence.Straight(Closed(10, 20)) { it.shift(100) }
        // Active intervals are [10,20], [110,120], [210,220] and so on. The gaps start with
        // everything up to 10, then [20,110] and [120,210], each including the ends of the active
        // intervals around it.
        val gaps = straight.inverted().takeWhileIndexed { index, _ -> index < 3 }
        assertEquals(listOf(LeftSemiInfinite(10), Closed(20, 110), Closed(120, 210)), gaps)
        assertEquals(listOf(Closed(10, 20), Closed(110, 120)), straight.takeWhileIndexed { i, _ -> i < 2 })
    }

    @Test
    fun windowOfASequenceCutsTheOpenStart() {
        val sequence = MlIntervalsSequence.Straight(Closed(100, 200)) { it.shift(1000) }
        // Window 50..1500: [2100,2200] starts after 1500 and is left out.
        assertEquals(listOf(Closed(100, 200), Closed(1100, 1200)), sequence.toIntervalsList(50, 1500))
        // an interval that began before the window and is still on is kept
        val again = MlIntervalsSequence.Straight(Closed(100, 200)) { it.shift(1000) }
        // [100,200] is still on at 150, so it stays whole.
        assertEquals(listOf(Closed(100, 200), Closed(1100, 1200)), again.toIntervalsList(150, 1500))
        // The unbounded lower side is replaced by 7. An interval that ends before 7 (up to 5) has
        // nothing left and becomes Empty.
        assertEquals(RightSemiInfinite(7), fixLeftInfiniteBound(Infinite, 7))
        assertEquals(Closed(7, 9), fixLeftInfiniteBound(LeftSemiInfinite(9), 7))
        assertEquals(Empty, fixLeftInfiniteBound(LeftSemiInfinite(5), 7))
    }
}
