/*
 * Holds one instance of each condition kind at once, and selectedType picks which one
 * selectedCondition returns. Kotlin default arguments can read earlier parameters, so every
 * default condition gets the same id as the wrapper. For example, AllConditions("x") gives a
 * timeRange from 9:00 to 17:00 with id "x". The companion builds a wrapper either from a bare
 * type, using all defaults, or from an existing condition, which fills the matching slot and
 * reuses its id.
 */
package com.evsafen.android.addedit.fields

import com.evsafen.android.date.MlTime
import com.evsafen.android.models.MlLocation
import com.evsafen.android.models.logics.Condition
import com.evsafen.android.utils.Utils

/**
 * Class to wrap all conditions so the user can quickly choose between them.
 */
data class AllConditions(
    var id: String = Utils.nextId(),
    var isManual: Boolean = true,
    var selectedType: Condition.Type = Condition.Type.TIME_RANGE,
    var timeRange: Condition.TimeRange = Condition.TimeRange(
        from = MlTime(9, 0),
        to = MlTime(17, 0),
        id = id
    ),
    var daysOfTheWeek: Condition.DayOfTheWeek = Condition.DayOfTheWeek.onlyToday(id),
    var everyN: Condition.EveryN = Condition.EveryN(5, id = id),
    var location: Condition.Location = Condition.Location(MlLocation.currentSafe(), id = id),
    var compound: Condition.Compound = Condition.Compound(Condition.Compound.Operation.AND, listOf(), id = id)
) {

    /**
     * The conditions that are not selected keep their values, so switching selectedType back
     * returns the instance held before.
     */
    val selectedCondition: Condition
        get() = when (selectedType) {
            Condition.Type.TIME_RANGE -> timeRange
            Condition.Type.DAY_OF_THE_WEEK -> daysOfTheWeek
            Condition.Type.EVERY_N_SECONDS -> everyN
            Condition.Type.LOCATION -> location
            Condition.Type.COMPOUND -> compound
        }

    companion object {
        fun from(type: Condition.Type) = AllConditions().apply { selectedType = type }
        fun from(condition: Condition): AllConditions {
            // A condition without an id gets a fresh one, which the default conditions then share.
            val id = condition.id ?: Utils.nextId()
            return AllConditions(id).apply {
                selectedType = condition.type
                when (condition) {
                    is Condition.TimeRange -> timeRange = condition
                    is Condition.DayOfTheWeek -> daysOfTheWeek = condition
                    is Condition.EveryN -> everyN = condition
                    is Condition.Location -> location = condition
                    is Condition.Compound -> compound = condition
                }
            }
        }
    }
}
