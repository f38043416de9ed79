/*
 * Small string and list helpers used to build and read repeat templates, plus a twelve-flag month
 * array builder.
 */
package com.evsafen.android.models.logics.repeat

fun String.dropFirstAndLast() = drop(1).dropLast(1)
fun String.dropWhitespaces() = replace(" ", "")

/**
 * E.g. listOf(1, 2, 3) prints "[1, 2, 3]", loses its brackets, then its spaces, giving "1,2,3".
 */
fun <T> List<T>.toTemplate() = toString().dropFirstAndLast().dropWhitespaces()

/**
 * Substring match, so 1 also matches "12".
 */
fun String.contains(input: Int) = contains(input.toString())
/**
 * Matches whole elements only, unlike the String version.
 */
fun List<String>.contains(input: Int) = contains(input.toString())

/**
 * Rotates left by one, e.g. [a, b, c] becomes [b, c, a]; an empty list throws from first().
 */
fun <T> List<T>.moveFirstItemToTheEnd() = toMutableList<T>().apply {
    val firstItem = first()
    removeAt(0)

    add(firstItem)
}

fun months(
    jan: Boolean = false, feb: Boolean = false, mar: Boolean = false, apr: Boolean = false,
    may: Boolean = false, jun: Boolean = false, jul: Boolean = false, aug: Boolean = false,
    sep: Boolean = false, oct: Boolean = false, nov: Boolean = false, dec: Boolean = false
) = booleanArrayOf(jan, feb, mar, apr, may, jun, jul, aug, sep, oct, nov, dec)
