/*
 * Converts Condition values to and from JSON in two forms. The short form (toJson/fromJson) holds
 * one kind-specific object under a single key and stores compound children only as ids; fromJson
 * gets inverted, description and id from its parameters and loads each child from DataStorage
 * inside a Realm. The full form (toFullJson/fromFullJson) writes inverted, id, type and
 * description next to the kind object and embeds each child recursively as its own full JSON
 * string, so it needs no storage lookup. Both parsers log and return null on JSONException.
 */
package com.evsafen.android.models.logics

import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.jsonArray
import com.evsafen.android.extensions.jsonObject
import com.evsafen.android.extensions.map
import com.evsafen.android.extensions.put
import com.evsafen.android.extensions.toJsonObject
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.utils.Utils
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

object ConditionParser {
    /**
     * Wraps the built object under one key, e.g. constructJson("everyN") { put("value" to 30) }
     * gives {"everyN":{"value":30}}.
     */
    fun constructJson(str: String, body: JSONObject.() -> Unit): JSONObject =
            jsonObject { put(str to jsonObject(body)) }

    /**
     * A null condition gives a null result, not the string "null".
     */
    fun toJson(data: Condition?): String? {
        val json = when (data) {
            is Condition.TimeRange -> constructJson("timeRange") {
                put("minutesFrom" to data.from.minutesFromDayStart)
                put("minutesTo" to data.to.minutesFromDayStart)
            }
            is Condition.DayOfTheWeek -> constructJson("dayOfTheWeek") {
                // Index 0 holds sunday and index 6 holds saturday; both parsers pass the array on
                // to chosenDays in that same order.
                put("chosenDays" to jsonArray(*arrayOf(
                        data.sunday, data.monday, data.tuesday, data.wednesday,
                        data.thursday, data.friday, data.saturday)))
            }
            is Condition.EveryN -> constructJson("everyN") {
                put("value" to data.seconds)
            }
            is Condition.Location -> constructJson("location") {
                // Latitude is stored under "x" and longitude under "y", and both parsers read them
                // back under the same keys.
                put("x", data.latitude)
                put("y", data.longitude)
                put("radius", data.radius)
            }
            is Condition.Compound -> constructJson("compound") {
                put("operation", data.operation.code)
                // Only child ids are written, so each child must already be saved where
                // DataStorage.getConditionById can find it, or fromJson will drop it.
                put("nestedIds", jsonArray( data.nestedConditions.map { it.id }))
            }
            null -> null
        }
        return json?.toString()
    }


    /**
     * The id defaults to a fresh Utils.nextId() on every call, so restoring a stored condition
     * needs its real id passed in, or it gets a new identity.
     */
    fun fromJson(json: String?, inverted: Boolean = false, description: String? = "",
                 id: String = Utils.nextId()): Condition? {

        // A null input returns null without logging.
        json ?: return null

        return try {
            val parent = json.toJsonObject()

            val timeRange = parent.optJSONObject("timeRange")
            val dayOfTheWeek = parent.optJSONObject("dayOfTheWeek")
            val everyN = parent.optJSONObject("everyN")
            val location = parent.optJSONObject("location")
            val compound = parent.optJSONObject("compound")

            // Keys are tested in a fixed order, so if several are present the first one wins
            // (timeRange before dayOfTheWeek, and so on). With none present this returns null
            // silently, unlike fromFullJson, which logs.
            when {
                timeRange != null -> Condition.TimeRange(
                        minutesFrom = timeRange.getInt("minutesFrom"),
                        minutesTo = timeRange.getInt("minutesTo"),
                        inverted = inverted,
                        description = description ?: "",
                        id = id
                )
                // A non-boolean element makes the cast throw ClassCastException, which the
                // JSONException handler does not catch, so it reaches the caller.
                dayOfTheWeek != null -> Condition.DayOfTheWeek(
                        chosenDays = dayOfTheWeek.getJSONArray("chosenDays")
                                .map { it as Boolean },
                        inverted = inverted,
                        description = description ?: "",
                        id = id
                )
                everyN != null -> Condition.EveryN(
                        seconds = everyN.getInt("value"),
                        inverted = inverted,
                        description = description ?: "",
                        id = id
                )
                location != null -> Condition.Location(
                        latitude = location.getDouble("x"),
                        longitude = location.getDouble("y"),
                        radius = location.getDouble("radius"),
                        inverted = inverted,
                        description = description ?: "",
                        id = id
                )
                compound != null -> {
                    val operation = Condition.Compound.Operation.fromCode(compound.getInt("operation"))
                    // Each id is resolved in its own withRealm call. An id with no stored
                    // condition, or with null data, is skipped, so the result can have fewer
                    // children than ids and may end up with none.
                    val nestedIds = compound.getJSONArray("nestedIds").map { it as String }
                    // Nested conditions are stored separately and looked up by id
                    val conditions = nestedIds.mapNotNull { nestedId ->
                        withRealm { DataStorage.getConditionById(this, nestedId)?.data }
                    }
                    Condition.Compound(
                            operation = operation,
                            nestedConditions = conditions,
                            inverted = inverted,
                            description = description ?: "",
                            id = id
                    )
                }
                else -> null
            }
        } catch (e: JSONException) {
            // The whole input string is logged with the error.
            Timber.e("Error in parsing Condition. $json")
            Timber.e(e)
            null
        }
    }

    /**
     * Writes a self-contained form: children are nested recursively instead of being referenced by
     * id, so the output can be read back without the database.
     */
    fun toFullJson(data: Condition): String {
        return jsonObject {
            put("inverted" to data.inverted)
            put("id" to data.id)
            put("type" to data.type)
            put("description" to data.description)
            when (data) {
                is Condition.TimeRange -> put("timeRange" to jsonObject {
                    put("minutesFrom" to data.from.minutesFromDayStart)
                    put("minutesTo" to data.to.minutesFromDayStart)
                })
                is Condition.DayOfTheWeek -> put("dayOfTheWeek" to jsonObject {
                    put("chosenDays" to jsonArray(*arrayOf(
                            data.sunday, data.monday, data.tuesday, data.wednesday,
                            data.thursday, data.friday, data.saturday)))
                })
                is Condition.EveryN -> put("everyN" to jsonObject {
                    put("value" to data.seconds)
                })
                is Condition.Location -> put("location" to jsonObject {
                    put("x", data.latitude)
                    put("y", data.longitude)
                    put("radius", data.radius)
                })
                is Condition.Compound -> put("compound" to jsonObject {
                    put("operation", data.operation.code)
                    // Each child goes into the array as a JSON string, not as a nested object,
                    // which is why fromFullJson casts each element to String and parses it again.
                    // The recursion depth equals the nesting depth.
                    put("nested", jsonArray(data.nestedConditions.map { toFullJson(it) }))
                })
            }
        }.toString()
    }

    fun fromFullJson(json: String): Condition? {
        return try {
            val parent = json.toJsonObject()

            // All three keys are required, and a missing one throws JSONException, so the method
            // returns null. The "type" key written by toFullJson is never read; the kind is chosen
            // only by which object key is present.
            val inverted = parent.getBoolean("inverted")
            val description = parent.getString("description")
            val id = parent.getString("id")

            val timeRange = parent.optJSONObject("timeRange")
            val dayOfTheWeek = parent.optJSONObject("dayOfTheWeek")
            val everyN = parent.optJSONObject("everyN")
            val location = parent.optJSONObject("location")
            val compound = parent.optJSONObject("compound")

            // The same key precedence applies as in fromJson.
            when {
                timeRange != null -> Condition.TimeRange(
                        minutesFrom = timeRange.getInt("minutesFrom"),
                        minutesTo = timeRange.getInt("minutesTo"),
                        inverted = inverted,
                        description = description ?: "",
                        id = id
                )
                dayOfTheWeek != null -> Condition.DayOfTheWeek(
                        chosenDays = dayOfTheWeek.getJSONArray("chosenDays")
                                .map { it as Boolean },
                        inverted = inverted,
                        description = description ?: "",
                        id = id
                )
                everyN != null -> Condition.EveryN(
                        seconds = everyN.getInt("value"),
                        inverted = inverted,
                        description = description ?: "",
                        id = id)
                location != null -> Condition.Location(
                        latitude = location.getDouble("x"),
                        longitude = location.getDouble("y"),
                        radius = location.getDouble("radius"),
                        inverted = inverted,
                        description = description ?: "",
                        id = id
                )
                compound != null -> {
                    val operation = Condition.Compound.Operation.fromCode(compound.getInt("operation"))
                    val nestedJsons = compound.getJSONArray("nested").map { it as String }
                    // A child that fails to parse is logged by its own call and dropped, while the
                    // parent compound is still built from the children that did parse.
                    val nestedConditions = nestedJsons.mapNotNull { fromFullJson(it) }
                    Condition.Compound(
                            operation = operation,
                            nestedConditions = nestedConditions,
                            inverted = inverted,
                            description = description ?: "",
                            id = id
                    )
                }
                else -> throw JSONException("Json does not contain any data: <$json>")
            }
        } catch (e: JSONException) {
            // For a nested child this logs only that child's string, not the enclosing document.
            Timber.e("Error in parsing Condition. $json")
            Timber.e(e)
            null
        }
    }
}
