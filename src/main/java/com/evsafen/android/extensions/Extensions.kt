/*
 * Small UI and text helpers. They turn dp into pixels using display metrics, forward text edits to
 * a lambda, join string lists into readable phrases, and post delayed actions through Utils.
 */
package com.evsafen.android.extensions

import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.widget.EditText

import com.evsafen.android.utils.Utils

/**
 * Scales by the horizontal xdpi, not by density. For example, an xdpi of 320 over the default of
 * 160 gives 2, so 1.5 dp becomes 3 px.
 */
val Double.dp2px: Int
	get() {
		val xdpi = appResources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
		return Math.round(this * xdpi).toInt()
	}

val Float.dp2px: Int
	get() = toDouble().dp2px

val Int.dp2px: Int
	get() = toDouble().dp2px

/**
 * Only onTextChanged is forwarded. A null sequence reaches the lambda as the text "null".
 */
inline fun EditText.onTextChanged(crossinline onTextChanged: (text: String) -> Unit)
{
	this.addTextChangedListener(object : TextWatcher
	{
		override fun afterTextChanged(p0: Editable?) = Unit

		override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

		override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) =
			onTextChanged(sequence.toString())
	})
}

infix fun List<String>.separate(divider: String = ", ") = joinToString(divider)

/**
 * For example, ["a","b","c","d"] gives "a, b, c and d", and an empty list gives emptyText.
 */
fun List<String>.toStringWithPunctuation(emptyText: String = "", separator: String = " and "): String
{
	var res: String
	if (size == 0)
	{
		res = emptyText
	}
	else if (size == 1)
	{
		res = first()
	}
	else//size > 1
	{
		res = "${get(size - 2)}$separator${last()}"
		if (size != 2)
		{
			val other = dropLast(2)
			res = other.separate(", ") + ", " + res
		}
	}
	return res
}

/**
 * Wraps the lambda in a Runnable. The Int overload below only widens the delay.
 */
fun postDelayed(delay: Long, message: String, action: () -> Unit) =
	Utils.postDelayed(message, Runnable { action() }, delay)

fun postDelayed(delay: Int, message: String, action: () -> Unit) =
	postDelayed(delay.toLong(), message, action)
