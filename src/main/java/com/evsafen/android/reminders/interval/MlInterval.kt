/*
 * Models intervals over Long values as a sealed hierarchy with six variants: bounded inclusive
 * ranges, rays unbounded on one side, single points, the whole line and the empty set. Every
 * variant answers three questions: whether it holds a value, whether it starts strictly before a
 * value, and what it becomes when shifted. Shifting always builds a new instance or returns the
 * singleton itself, so a value never changes after it is created. The bounded, ray and point
 * variants compare by their endpoints. Infinite and Empty are singletons compared by identity.
 */
package com.evsafen.android.reminders.interval

sealed class MlInterval {
    abstract fun contain(value: Long): Boolean
    abstract fun shift(offset: Long): MlInterval
    abstract fun startsBefore(value: Long): Boolean

    /**
     * Operator form of contain, so callers can write value in interval; the membership logic lives
     * in each variant's contain.
     */
    operator fun contains(value: Long): Boolean = contain(value)
    /**
     * Widens an Int offset to Long, so shift(5) and shift(5L) give the same result.
     */
    fun shift(offset: Int): MlInterval = shift(offset.toLong())

    /**
     * Both ends are inclusive, so [3..7] contains 3 and 7; the constructor neither checks nor
     * reorders start and end.
     */
    class Closed(val start: Long, val end: Long): MlInterval() {
        override fun contain(value: Long): Boolean = start <= value && end >= value
        override fun toString(): String = "[$start..$end]"
        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other is Closed -> this.start == other.start && this.end == other.end
                else -> false
            }
        }
        // Mixes both ends with the usual 31 multiplier, so Closed values that are equal hash
        // alike, as equals requires.
        override fun hashCode(): Int {
            var result = start.hashCode()
            result = 31 * result + end.hashCode()
            return result
        }
        // Adds the offset to both ends, which keeps the length: [3..7] shifted by 2 gives [5..9].
        // Long addition wraps silently on overflow.
        override fun shift(offset: Long): Closed = Closed(start + offset, end + offset)
        // Strict comparison, so [5..9] starts before 6 but not before 5.
        override fun startsBefore(value: Long): Boolean = start < value
    }
    /**
     * Inclusive start with no upper bound, so every value at or above start is contained.
     */
    class RightSemiInfinite(val start: Long): MlInterval() {
        override fun contain(value: Long): Boolean = value >= start
        override fun toString(): String = "[$start..∞]"
        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other is RightSemiInfinite -> this.start == other.start
                else -> false
            }
        }
        override fun hashCode(): Int = start.hashCode()
        override fun shift(offset: Long): RightSemiInfinite = RightSemiInfinite(start + offset)
        override fun startsBefore(value: Long): Boolean = start < value
    }
    /**
     * No lower bound and an inclusive end.
     */
    class LeftSemiInfinite(val end: Long): MlInterval() {
        override fun contain(value: Long): Boolean = value <= end
        override fun toString(): String = "[-∞..$end]"
        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other is LeftSemiInfinite -> this.end == other.end
                else -> false
            }
        }
        override fun hashCode(): Int = end.hashCode()
        override fun shift(offset: Long): LeftSemiInfinite = LeftSemiInfinite(end + offset)
        /**
         * Returns true for every value, since the interval has no first element.
         */
        override fun startsBefore(value: Long): Boolean = true
    }
    /**
     * Degenerate interval holding exactly one value.
     */
    class Point(val point: Long): MlInterval() {
        override fun contain(value: Long): Boolean = value == point
        override fun toString(): String = "[$point]"
        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other is Point -> this.point == other.point
                else -> false
            }
        }
        override fun hashCode(): Int = point.hashCode()
        override fun shift(offset: Long): Point = Point(point + offset)
        override fun startsBefore(value: Long): Boolean = point < value
    }
    /**
     * Singleton containing every Long; shifting returns the same object, and equality falls back
     * to identity.
     */
    object Infinite: MlInterval() {
        override fun contain(value: Long): Boolean = true
        override fun toString(): String = "[-∞..∞]"
        override fun shift(offset: Long): Infinite = this
        override fun startsBefore(value: Long): Boolean = false
    }
    /**
     * Singleton containing no value; shifting returns the same object.
     */
    object Empty: MlInterval() {
        override fun contain(value: Long): Boolean = false
        override fun toString(): String = "[Ø]"
        override fun shift(offset: Long): Empty = this
        override fun startsBefore(value: Long): Boolean = false
    }

    companion object

}
