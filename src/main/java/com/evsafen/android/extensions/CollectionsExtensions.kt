/*
 * Provides list helpers for bounds-checked filtering, in-place swapping and predicate removal, id
 * lookup, exact class matching and concatenation operators.
 */
package com.evsafen.android.extensions

import com.evsafen.android.models.entities.IHasId
import java.util.Collections
import kotlin.reflect.KClass

fun <T> Collection<T>.copy(): List<T> = ArrayList(this)

/**
 * An out-of-range index yields an empty list; for example, [a,b,c].filterBefore(2) gives [a,b],
 * while filterBefore(3) gives [].
 */
fun <T> List<T>.filterBefore(index: Int): List<T> {
    if (positionIsIncorrect(index)) return listOf()

    return filterIndexed { i, _ -> i < index }
}

fun <T> MutableList<T>.swapItemsAtPositions(a: Int, b: Int) = apply {
    Collections.swap(this, a, b)
}

fun <T: IHasId> List<T>.indexOfElementById(id: String): Int? {
    return this.copy().withIndex()
        .find { it.value.id() == id }
        ?.index
}

fun <T> List<T>.positionIsCorrect(index: Int?):
        Boolean = index != null && index in 0 until size && isNotEmpty()

fun <T> List<T>.positionIsIncorrect(index: Int?):
        Boolean = !positionIsCorrect(index)

/**
 * Indices are removed from highest to lowest so removals don't shift the ones still pending;
 * matches at 1 and 3 remove 3, then 1.
 */
fun <T> MutableList<T>.remove(predicate: (T) -> Boolean) {
    this.indices
        .filter { predicate(this[it]) }
        .sortedDescending()
        .forEach { this.removeAt(it) }
}

fun <T : Any> List<T>.without(element: T) = filter { it != element }

/**
 * Exact class equality is used, so subclasses don't match.
 */
fun Any.anyOf(vararg classes: KClass<*>):
        Boolean = classes.any { this::class == it }

operator fun <T> T.plus(elements: Sequence<T>): Sequence<T> = sequenceOf(sequenceOf(this), elements).flatten()

operator fun <T> T.plus(elements: List<T>): List<T> = listOf(listOf(this), elements).flatten()

operator fun <T> List<T>.plus(elements: List<T>): List<T> = listOf(this, elements).flatten()
