/*
 * Models rule conditions as a sealed hierarchy in which each subclass holds its own settings
 * alongside the shared inverted flag, description and id, and names its kind through a Type entry.
 * Each Type entry carries a numeric code, two sort orders, a platform support level and the
 * permissions it requires. In every subclass, equals and hashCode compare only the inverted flag
 * and that subclass's own settings, so two conditions with different ids or descriptions but the
 * same settings are equal. Compound nests other conditions under OR or AND, and its equals,
 * hashCode and toString recurse into the nested list. The secondary constructors build conditions
 * from flat values and delegate to the primary constructors.
 */
package com.evsafen.android.models.logics

import com.evsafen.android.R
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlTime
import com.evsafen.android.date.formatString
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.MlLocation
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.utils.HashCodeBuilder
import com.evsafen.android.utils.Utils

/**
 * Each subclass overrides inverted, description and id with its own constructor properties and
 * passes the same values up to this constructor.
 */
sealed class Condition(
    val type: Type,
    open var inverted: Boolean,
    open var description: String,
    open val id: String,
) {

    /**
     * Only Compound can return Invalid; the other subclasses narrow the return type to Valid and
     * always return it.
     */
    abstract fun isValid(): ValidationResult

    /**
     * Invalid carries a message for display, and Valid is a single shared object, so callers can
     * branch with an exhaustive when.
     */
    sealed class ValidationResult {
        object Valid : ValidationResult()
        data class Invalid(val message: String) : ValidationResult()
    }

    /**
     * Among the Type entries, only LOCATION uses NOT_SUPPORTED, and the others use FULL.
     */
    enum class PlatformSupportLevel {
        NOT_SUPPORTED,
        SLAVE,
        FULL,
    }

    /**
     * The code field is the key that fromCode resolves and must stay unique; the current codes are
     * 1 to 5. order and nestedOrder are separate rankings, for example COMPOUND has order 4 but
     * nestedOrder 1. Only LOCATION writes values for slaves and requires a permission, and only
     * EVERY_N_SECONDS is flagged as a debug condition.
     */
    enum class Type(
        val code: Int,
        val order: Int,
        val nestedOrder: Int,
        val platformSupportLevel: PlatformSupportLevel,
        val writesValuesForSlaves: Boolean,
        val isDebugCondition: Boolean,
        val permissions: Set<CrossPlatformPermission> = emptySet(),
    ) {
        TIME_RANGE(
            code = 1, order = 1, nestedOrder = 2,
            platformSupportLevel = PlatformSupportLevel.FULL,
            writesValuesForSlaves = false,
            isDebugCondition = false
        ),
        DAY_OF_THE_WEEK(
            code = 2, order = 2, nestedOrder = 3,
            platformSupportLevel = PlatformSupportLevel.FULL,
            writesValuesForSlaves = false,
            isDebugCondition = false
        ),
        EVERY_N_SECONDS(
            code = 3, order = 5, nestedOrder = 5,
            platformSupportLevel = PlatformSupportLevel.FULL,
            writesValuesForSlaves = false,
            isDebugCondition = true
        ),
        LOCATION(
            code = 4, order = 3, nestedOrder = 4,
            platformSupportLevel = PlatformSupportLevel.NOT_SUPPORTED, writesValuesForSlaves = true,
            isDebugCondition = false,
            permissions = setOf(CrossPlatformPermission.LOCATION)
        ),
        COMPOUND(
            code = 5, order = 4, nestedOrder = 1,
            platformSupportLevel = PlatformSupportLevel.FULL,
            writesValuesForSlaves = false,
            isDebugCondition = false
        );

        companion object {
            /**
             * An unknown code such as 6 yields null here, whereas Compound.Operation.fromCode
             * throws instead.
             */
            fun fromCode(code: Int): Type? {
                return values().firstOrNull { it.code == code }
            }
        }
    }

    /**
     * Nothing here requires from to precede to, and isValid accepts any pair.
     */
    data class TimeRange constructor(
        var from: MlTime,
        var to: MlTime,
        override var inverted: Boolean = false,
        override var description: String = "",
        override val id: String = Utils.nextId(),
    ) : Condition(Type.TIME_RANGE, inverted, description, id) {

        /**
         * Builds both MlTime values from the integer arguments and keeps the given inverted flag,
         * description and id.
         */
        @Suppress("unused")
        @Deprecated("DB")
        constructor(
            minutesFrom: Int, minutesTo: Int, inverted: Boolean, description: String, id: String
        ) : this(MlTime(minutesFrom), MlTime(minutesTo), inverted, description, id)

        /**
         * The output looks like "TimeRange: [<from> .. <to>]", with " inverted" appended only when
         * the flag is set.
         */
        override fun toString(): String {
            return "TimeRange: [${from.formatString(true)} .. ${
                to.formatString(
                    true
                )
            }]${if (inverted) " inverted" else ""}"
        }

        /**
         * Replaces the generated data-class equality so that description and id are not compared.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is TimeRange) {
                this.inverted == other.inverted
                        && this.from == other.from
                        && this.to == other.to
            } else {
                false
            }
        }

        /**
         * Hashes exactly the fields that equals compares, which keeps equal conditions in the same
         * hash bucket.
         */
        override fun hashCode(): Int {
            return HashCodeBuilder().apply {
                append(inverted)
                append(from)
                append(to)
            }.getHashCode()
        }

        override fun isValid(): ValidationResult.Valid {
            return ValidationResult.Valid
        }
    }

    /**
     * All seven day flags default to false, and in that state isActiveDay returns false for every
     * day.
     */
    data class DayOfTheWeek constructor(
        var sunday: Boolean = false,
        var monday: Boolean = false,
        var tuesday: Boolean = false,
        var wednesday: Boolean = false,
        var thursday: Boolean = false,
        var friday: Boolean = false,
        var saturday: Boolean = false,
        override var inverted: Boolean = false,
        override var description: String = "",
        override val id: String = Utils.nextId(),
    ) : Condition(Type.DAY_OF_THE_WEEK, inverted, description, id) {
        /**
         * The day values are read by index before the require check runs, because delegation to
         * the primary constructor happens first. The size check therefore only rejects lists that
         * the indexing itself accepted.
         */
        @Suppress("unused")
        @Deprecated(message = "DB")
        constructor(
            chosenDays: List<Boolean>,
            inverted: Boolean,
            description: String,
            id: String,
        ) : this(
            sunday = chosenDays[MlDate.DayOfWeek.SUNDAY.index0],
            monday = chosenDays[MlDate.DayOfWeek.MONDAY.index0],
            tuesday = chosenDays[MlDate.DayOfWeek.TUESDAY.index0],
            wednesday = chosenDays[MlDate.DayOfWeek.WEDNESDAY.index0],
            thursday = chosenDays[MlDate.DayOfWeek.THURSDAY.index0],
            friday = chosenDays[MlDate.DayOfWeek.FRIDAY.index0],
            saturday = chosenDays[MlDate.DayOfWeek.SATURDAY.index0],
            inverted = inverted,
            description = description,
            id = id
        ) {
            require(chosenDays.size == 7) { "Should contain 7 elements." }
        }

        /**
         * Lists only the selected days in Sunday-first order, each padded with spaces; Monday and
         * Friday give "DaysOfTheWeek: [ Monday  Friday ]".
         */
        override fun toString(): String {
            return StringBuilder().apply {
                append("DaysOfTheWeek: [")
                if (sunday) append(" Sunday ")
                if (monday) append(" Monday ")
                if (tuesday) append(" Tuesday ")
                if (wednesday) append(" Wednesday ")
                if (thursday) append(" Thursday ")
                if (friday) append(" Friday ")
                if (saturday) append(" Saturday ")
                append("]")
                if (inverted) append(" inverted")
            }.toString()
        }

        /**
         * As with the other subclasses, all seven flags plus inverted are compared, while
         * description and id are ignored.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is DayOfTheWeek) {
                this.inverted == other.inverted
                        && this.sunday == other.sunday
                        && this.monday == other.monday
                        && this.tuesday == other.tuesday
                        && this.wednesday == other.wednesday
                        && this.thursday == other.thursday
                        && this.friday == other.friday
                        && this.saturday == other.saturday
            } else {
                false
            }
        }

        /**
         * Because the day flags are mutable and hashed, changing them on a condition stored in a
         * hash-based collection changes its hash.
         */
        override fun hashCode(): Int {
            return HashCodeBuilder().apply {
                append(inverted)
                append(sunday)
                append(monday)
                append(tuesday)
                append(wednesday)
                append(thursday)
                append(friday)
                append(saturday)
            }.getHashCode()
        }

        /**
         * The when is exhaustive over the enum and ignores inverted, so callers must apply the
         * inversion themselves.
         */
        fun isActiveDay(day: MlDate.DayOfWeek) = when (day) {
            MlDate.DayOfWeek.SUNDAY -> sunday
            MlDate.DayOfWeek.MONDAY -> monday
            MlDate.DayOfWeek.TUESDAY -> tuesday
            MlDate.DayOfWeek.WEDNESDAY -> wednesday
            MlDate.DayOfWeek.THURSDAY -> thursday
            MlDate.DayOfWeek.FRIDAY -> friday
            MlDate.DayOfWeek.SATURDAY -> saturday
        }

        override fun isValid(): ValidationResult.Valid {
            return ValidationResult.Valid
        }

        /**
         * The order is fixed as Sunday through Saturday, taken from toBooleanArray.
         */
        fun toBooleanList(): List<Boolean> {
            return this.toBooleanArray().toList()
        }

        /**
         * Mutates the flags in place and leaves inverted, description and id untouched. Unlike the
         * list constructor, it performs no size check, so a list missing an index0 position throws
         * while the assignments are partly done.
         */
        fun updateWithBooleanList(list: List<Boolean>) {
            sunday = list[MlDate.DayOfWeek.SUNDAY.index0]
            monday = list[MlDate.DayOfWeek.MONDAY.index0]
            tuesday = list[MlDate.DayOfWeek.TUESDAY.index0]
            wednesday = list[MlDate.DayOfWeek.WEDNESDAY.index0]
            thursday = list[MlDate.DayOfWeek.THURSDAY.index0]
            friday = list[MlDate.DayOfWeek.FRIDAY.index0]
            saturday = list[MlDate.DayOfWeek.SATURDAY.index0]
        }

        fun toBooleanArray(): BooleanArray {
            return booleanArrayOf(sunday, monday, tuesday, wednesday, thursday, friday, saturday)
        }

        companion object {
            /**
             * Exactly one flag is set, the one matching the weekday of MlDate.today(). inverted
             * and description keep their defaults, and the caller supplies the id.
             */
            fun onlyToday(id: String): DayOfTheWeek {
                return MlDate.today().dayOfWeek.let { todayDay ->
                    DayOfTheWeek(
                        sunday = todayDay == MlDate.DayOfWeek.SUNDAY,
                        monday = todayDay == MlDate.DayOfWeek.MONDAY,
                        tuesday = todayDay == MlDate.DayOfWeek.TUESDAY,
                        wednesday = todayDay == MlDate.DayOfWeek.WEDNESDAY,
                        thursday = todayDay == MlDate.DayOfWeek.THURSDAY,
                        friday = todayDay == MlDate.DayOfWeek.FRIDAY,
                        saturday = todayDay == MlDate.DayOfWeek.SATURDAY,
                        id = id,
                    )
                }
            }
        }
    }

    /**
     * seconds is not range-checked, so isValid accepts zero and negative values.
     */
    data class EveryN constructor(
        var seconds: Int,
        override var inverted: Boolean = false,
        override var description: String = "",
        override val id: String = Utils.nextId()
    ) : Condition(Type.EVERY_N_SECONDS, inverted, description, id) {
        override fun toString(): String {
            return "Every $seconds seconds${if (inverted) " inverted" else ""}"
        }

        /**
         * Two EveryN conditions are equal when they share the interval and the inverted flag,
         * regardless of id.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is EveryN) {
                this.inverted == other.inverted
                        && this.seconds == other.seconds
            } else {
                false
            }
        }

        override fun hashCode(): Int {
            return HashCodeBuilder().apply {
                append(inverted)
                append(seconds)
            }.getHashCode()
        }

        override fun isValid(): ValidationResult.Valid {
            return ValidationResult.Valid
        }
    }

    /**
     * The location data lives in a single MlLocation; the latitude, longitude and radius accessors
     * below read through it.
     */
    data class Location constructor(
        var mlLocation: MlLocation,
        override var inverted: Boolean = false,
        override var description: String = "",
        override val id: String = Utils.nextId(),
    ) : Condition(Type.LOCATION, inverted, description, id) {

        /**
         * Wraps the three coordinates into one MlLocation before delegating to the primary
         * constructor.
         */
        @Suppress("unused")
        @Deprecated(message = "DB")
        constructor(
            latitude: Double,
            longitude: Double,
            radius: Double,
            inverted: Boolean,
            description: String,
            id: String,
        ) : this(MlLocation(latitude, longitude, radius), inverted, description, id)

        /**
         * These are computed getters, so reassigning mlLocation immediately changes all three
         * values.
         */
        val latitude: Double get() = mlLocation.latitude
        val longitude: Double get() = mlLocation.longitude
        val radius: Double get() = mlLocation.radius

        override fun toString(): String {
            return "Location: $mlLocation${if (inverted) " inverted" else ""}"
        }

        /**
         * Equality of the location relies on MlLocation's own equals.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is Location) {
                this.inverted == other.inverted
                        && other.mlLocation == this.mlLocation
            } else {
                false
            }
        }

        override fun hashCode(): Int {
            return HashCodeBuilder().apply {
                append(inverted)
                append(mlLocation)
            }.getHashCode()
        }

        override fun isValid(): ValidationResult.Valid {
            return ValidationResult.Valid
        }
    }

    /**
     * nestedConditions may itself contain Compound conditions, so the checks below recurse to any
     * depth.
     */
    data class Compound constructor(
        var operation: Operation,
        var nestedConditions: List<Condition>,
        override var inverted: Boolean = false,
        override var description: String = "",
        override val id: String = Utils.nextId(),
    ) : Condition(Type.COMPOUND, inverted, description, id) {

        /**
         * Each nested condition is wrapped in parentheses and followed by " || " for OR or " && "
         * for AND, unless it equals the list's last element. An OR of two distinct conditions A
         * and B yields "Compound: [ (A)  ||  (B) ]".
         */
        override fun toString(): String {
            return "Compound: [${
                StringBuilder().apply {
                    nestedConditions.forEach { condition ->
                        append(" ($condition) ")
                        if (nestedConditions.lastOrNull() != condition) {
                            append(if (operation == Operation.OR) " || " else " && ")
                        }

                    }
                }
            }]${if (inverted) " inverted" else ""}"
        }

        /**
         * List equality is order-sensitive and calls each nested condition's equals, so [A, B]
         * differs from [B, A].
         */
        override fun equals(other: Any?): Boolean {
            return if (other is Compound) {
                this.inverted == other.inverted
                        && this.operation == other.operation
                        && this.nestedConditions == other.nestedConditions
            } else {
                false
            }
        }

        /**
         * Hashing the list hashes every nested condition, consistent with the recursive equals
         * above.
         */
        override fun hashCode(): Int {
            return HashCodeBuilder().apply {
                append(inverted)
                append(operation)
                append(nestedConditions)
            }.getHashCode()
        }

        /**
         * Only checks that the list is non-empty and does not call isValid on the nested
         * conditions. The failure message comes from a string resource.
         */
        override fun isValid(): ValidationResult {
            return if (nestedConditions.isNotEmpty()) {
                ValidationResult.Valid
            } else {
                ValidationResult.Invalid(getResString(R.string.info_text_condition_compound_invalid))
            }
        }

        /**
         * The codes 0 and 1 are the stored form; fromCode throws IllegalArgumentException for any
         * other value, such as 2.
         */
        enum class Operation(val code: Int) {
            OR(0),
            AND(1);

            companion object {
                fun fromCode(code: Int): Operation {
                    return values().firstOrNull { it.code == code }
                        ?: throw IllegalArgumentException("Code should be in [0 .. 1]")
                }
            }
        }
    }
}
