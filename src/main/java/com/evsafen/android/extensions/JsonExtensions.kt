/*
 * Shortcuts for org.json. jsonObject applies a builder block to a new object. If the block throws
 * JSONException, the error is logged and an empty object is returned, so anything put before the
 * failure is lost. The other helpers put pairs, wrap collections or varargs as arrays, parse
 * strings, and map arrays by index.
 */
package com.evsafen.android.extensions

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

inline fun jsonObject(block: JSONObject.() -> Unit): JSONObject
{
	return try
	{
		JSONObject().apply(block)
	}
	catch (e: JSONException)
	{
		Timber.e(e)
		JSONObject()
	}
}

infix fun <T : Any> JSONObject.put(data: Pair<String, T>)
{
	put(data.first, data.second)
}

fun <T : Any> jsonArray(collection: Collection<T>) = JSONArray(collection)

fun <T> jsonArray(vararg items: T) = JSONArray(items.toList())

fun String.toJsonObject() = JSONObject(this)

/**
 * Each element is passed to transform as Any, so the caller must cast it.
 */
inline fun <T> JSONArray.map(transform: (Any) -> T): List<T> = (0 until length()).map { transform(get(it)) }
