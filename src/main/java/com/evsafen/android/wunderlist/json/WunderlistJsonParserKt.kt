/*
 * Extension helpers for org.json objects: the Safe getters log a JSONException and return a
 * default (false, an empty string or -1) when a field is missing or has the wrong type, and
 * parseArray runs one parser for each element of a named array.
 */
@file:JvmName("WunderlistJsonParserKt")

package com.evsafen.android.wunderlist.json

import io.realm.Realm

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

fun JSONObject.getBooleanSafe(field: String): Boolean {
    return try {
        this.getBoolean(field)
    } catch (e: JSONException) {
        Timber.e(e)
        false
    }
}

fun JSONObject.getStringSafe(field: String): String {
    return try {
        this.getString(field)
    } catch (e: JSONException) {
        Timber.e(e)
        ""
    }
}

fun JSONObject.getIntSafe(field: String): Int {
    return try {
        this.getInt(field)
    } catch (e: JSONException) {
        Timber.e(e)
        -1
    }
}

fun JSONObject.getLongSafe(field: String): Long {
    return try {
        this.getLong(field)
    } catch (e: JSONException) {
        Timber.e(e)
        (-1).toLong()
    }
}

@Throws(JSONException::class)
fun JSONObject.parseArray(realm: Realm ?, arrayType: WunderlistJsonParser.DataTypes) {
    val array = this.getJSONArray(arrayType.jsonTitle)
    val size = array.length()
    for (i in 0 until size) {
        // Each element's parser is built only after the previous one has written its rows, so
        // lookups made in constructors see those rows.
        arrayType.createParser(realm, array.getJSONObject(i)).parse()
    }
}
