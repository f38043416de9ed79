/*
 * Lazy, stateful sequences of MlInterval values. Straight builds each next interval by applying a
 * generator to the current one. Inverted walks a Straight and yields the gaps between its
 * intervals. Empty and Infinite are fixed sequences and are each other's inverse. Callers read the
 * head with peek, advance with drop or get, advance past a prefix with skipWhile, and collect with
 * takeWhileIndexed. Straight and Inverted change in place as they advance. inverted() on a
 * Straight works on a data-class copy, so the new sequence does not move the original's position.
 */
package com.evsafen.android.models

import com.evsafen.android.reminders.interval.MlInterval
import com.evsafen.android.reminders.interval.MlInterval.Closed
import com.evsafen.android.reminders.interval.MlInterval.LeftSemiInfinite
import com.evsafen.android.reminders.interval.MlInterval.Point
import com.evsafen.android.reminders.interval.MlInterval.RightSemiInfinite
import com.evsafen.android.reminders.interval.between

sealed class MlIntervalsSequence {

    /**
     * Returns the head interval, then advances the sequence by one.
     */
    fun get(): MlInterval = peek().apply { drop(1) }

    abstract fun peek(): MlInterval

    abstract fun drop(n: Int)

    abstract fun skipWhile(predicate: (MlInterval) -> Boolean): MlIntervalsSequence

    abstract fun inverted(): MlIntervalsSequence

    abstract fun takeWhileIndexed(predicate: (index: Int, MlInterval) -> Boolean): List<MlInterval>

    data class Straight(
        private var initialValue: MlInterval,
        private val generator: (MlInterval) -> MlInterval
    ) : MlIntervalsSequence() {
        override fun peek(): MlInterval = initialValue

        override fun drop(n: Int) {
            // Advancing means applying the generator n times; if n is zero or negative, nothing
            // happens.
            for (i in 0 until n) initialValue = generator(initialValue)
        }

        override fun skipWhile(predicate: (MlInterval) -> Boolean): Straight {
            // The predicate must turn false for some generated interval, or this loop never ends.
            // The interval that fails stays as the head.
            while (predicate(peek())) {
                drop(1)
            }
            return this
        }

        override fun inverted() = Inverted(copy())

        override fun takeWhileIndexed(predicate: (index: Int, MlInterval) -> Boolean): List<MlInterval> {
            val resultList = mutableListOf<MlInterval>()
            // The index passed in is the count collected so far. For example, { i, _ -> i < 3 }
            // collects the first three intervals and advances by three. The first interval that
            // fails is only peeked, not consumed.
            while (predicate(resultList.size, peek()))
                resultList.add(get())
            return resultList
        }

        override fun toString(): String {
            // Computes the next two intervals without advancing, so toString leaves the state
            // unchanged.
            val second = generator(initialValue)
            val third = generator(second)
            return "[$initialValue, $second, $third, ...]"
        }
    }

    /**
     * Yields the complement of the wrapped Straight. The first gap runs from minus infinity to the
     * start of the first interval. Each later gap is between(previous, next) of two consecutive
     * straight intervals.
     */
    class Inverted(
        private val straight: Straight
    ) : MlIntervalsSequence() {

        /**
         * The straight interval consumed by the last drop. It is null before any drop, which makes
         * the first gap unbounded on the left.
         */
        private var previousStraightInterval: MlInterval? = null

        override fun peek(): MlInterval {
            val previousStraightInterval = this.previousStraightInterval
            val nextStraightInterval = straight.peek()
            // When the next interval is LeftSemiInfinite, there is no gap before it, so the result
            // is null. A previous interval of any other kind, such as RightSemiInfinite, throws,
            // because nothing can follow it.
            val resultInterval = when (nextStraightInterval) {
                is Point -> {
                    when (previousStraightInterval) {
                        is Point, is LeftSemiInfinite, is Closed ->
                            between(previousStraightInterval, nextStraightInterval)
                        null ->
                            LeftSemiInfinite(nextStraightInterval.point)
                        else ->
                            throwIllegalCase()
                    }
                }
                is LeftSemiInfinite -> null
                is RightSemiInfinite -> {
                    when (previousStraightInterval) {
                        is Point, is LeftSemiInfinite, is Closed ->
                            between(previousStraightInterval, nextStraightInterval)
                        null ->
                            LeftSemiInfinite(nextStraightInterval.start)
                        else ->
                            throwIllegalCase()
                    }
                }
                is Closed -> {
                    when (previousStraightInterval) {
                        is Point, is LeftSemiInfinite, is Closed ->
                            between(previousStraightInterval, nextStraightInterval)
                        null ->
                            LeftSemiInfinite(nextStraightInterval.start)
                        else ->
                            throwIllegalCase()
                    }
                }
                else -> throwIllegalCase()
            }
            // On null, peek drops the left-unbounded interval and recurses, so peek itself can
            // advance the wrapped Straight. For example, with [(-∞..5], [7..9], ...] the first
            // peek drops (-∞..5] and returns between((-∞..5], [7..9]).
            return resultInterval ?: drop(1).let { peek() }
        }

        private fun throwIllegalCase(): Nothing =
            throw IllegalStateException("MlIntervalsSequence.[Straight/Inverted] should not contain Empty & Infinite intervals.")

        /**
         * Records the current straight head before advancing, so that the next peek measures the
         * gap from it.
         */
        override fun drop(n: Int) {
            for (i in 0 until n) {
                previousStraightInterval = straight.peek()
                straight.drop(1)
            }
        }

        override fun skipWhile(predicate: (MlInterval) -> Boolean): Inverted {
            while (predicate(peek())) drop(1)
            return this
        }

        /**
         * Returns a copy of the Straight at its current position; previousStraightInterval is
         * discarded.
         */
        override fun inverted(): Straight = straight.copy()

        override fun takeWhileIndexed(predicate: (index: Int, MlInterval) -> Boolean): List<MlInterval> {
            val resultList = mutableListOf<MlInterval>()
            while (predicate(resultList.size, peek()))
                resultList.add(get())
            return resultList
        }

        override fun toString(): String = "!$straight"

        /**
         * Hash and equality depend only on the wrapped Straight and ignore
         * previousStraightInterval.
         */
        override fun hashCode(): Int {
            return straight.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other is Inverted -> straight == other.straight
                else -> false
            }
        }
    }

    /**
     * Its head is always MlInterval.Empty, drop changes nothing, and collecting yields an empty
     * list.
     */
    object Empty : MlIntervalsSequence() {
        override fun peek(): MlInterval = MlInterval.Empty

        override fun drop(n: Int) {
            // Do nothing :/
        }

        override fun skipWhile(predicate: (MlInterval) -> Boolean) = this

        override fun inverted(): MlIntervalsSequence = Infinite

        override fun takeWhileIndexed(predicate: (index: Int, MlInterval) -> Boolean): List<MlInterval> =
            emptyList()

        override fun toString(): String = "[Ø]"
    }

    object Infinite : MlIntervalsSequence() {
        override fun peek(): MlInterval = MlInterval.Infinite

        override fun drop(n: Int) {
            // Do nothing :/
        }

        override fun skipWhile(predicate: (MlInterval) -> Boolean) = this

        override fun inverted(): MlIntervalsSequence = Empty

        /**
         * Returns the single Infinite interval without calling the predicate.
         */
        override fun takeWhileIndexed(predicate: (index: Int, MlInterval) -> Boolean): List<MlInterval> =
            listOf(MlInterval.Infinite)

        override fun toString(): String = "[-∞..∞]"
    }
}
