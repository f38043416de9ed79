/*
 * Decides whether a Condition holds at a given date-time and location, and builds the sequence of
 * time intervals in which it will hold from a given moment. isActive applies the condition's
 * inverted flag to isActiveStraight, which picks the check by condition subtype and, when asked
 * and allowed by the condition type, saves the result and a timestamp to storage.
 * activationIntervals does the same subtype dispatch to build an MlIntervalsSequence for each
 * condition. Compound conditions combine their children's sequences through findInterval, which
 * delegates to orHandle or andHandle. A null condition or a thrown exception is reported through
 * ContextChecker.Problems and counts as inactive.
 */
package com.evsafen.android.models.logics

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.date.MlTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.realmTransaction
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.extensions.without
import com.evsafen.android.models.MlIntervalsSequence
import com.evsafen.android.models.MlLocation
import com.evsafen.android.reminders.interval.MlInterval
import com.evsafen.android.reminders.interval.endValue
import com.evsafen.android.reminders.interval.intersection
import com.evsafen.android.reminders.interval.intersects
import com.evsafen.android.reminders.interval.neighbourOf
import com.evsafen.android.reminders.interval.startValue
import com.evsafen.android.reminders.interval.union
import com.evsafen.android.services.ContextChecker

fun Condition?.isActive(dateTime : MlDateTime = MlDateTime.now(),
                       location: MlLocation? = null,
                       writeLastCheckedValues : Boolean = false): Boolean {
    val straightActivity = isActiveStraight(this, dateTime, location, writeLastCheckedValues)
    // A null receiver gives false whatever the straight result is. Otherwise inverted xor flips
    // it, so inverted = true with straight = false gives true.
    return this?.let { it.inverted xor straightActivity } ?: false
}

fun isActiveStraight(condition: Condition?, dateTime : MlDateTime = MlDateTime.now(),
                        location: MlLocation? = null,
                     writeLastCheckedValues: Boolean = false): Boolean = try {

    val result =
            when (condition) {
                is Condition.TimeRange -> condition.isActiveStraight(dateTime.mlTime)
                is Condition.DayOfTheWeek -> condition.isActiveStraight(dateTime.mlDate)
                is Condition.EveryN -> condition.isActiveStraight(dateTime.timeStamp)
                is Condition.Location -> condition.isActiveStraight(location)
                is Condition.Compound -> condition.isActiveStraight(dateTime, location)
                // A null condition is not thrown as an error. It is flagged as a generic problem
                // and treated as inactive.
                null -> {
                    ContextChecker.Problems.genericProblem = true
                    ContextChecker.Problems.problemMessages += "Condition is null"
                    false
                }
            }

    // A write needs three things: the caller's opt-in, FULL platform support, and a type that
    // writes values for slaves. A condition without an id is never saved.
    val writeValuesToConditionAllowed = writeLastCheckedValues &&
            condition?.type?.platformSupportLevel == Condition.PlatformSupportLevel.FULL &&
            condition?.type?.writesValuesForSlaves == true

    if (writeValuesToConditionAllowed && condition?.id != null){
        var hasChanged = false
        // Reading first in a plain realm scope means a write transaction opens only when the
        // stored lastCheckActivity differs from result. A missing stored row compares as changed,
        // but the transaction then finds nothing to update.
        withRealm {
            val persisted = DataStorage.getConditionById(this, condition!!.id!!)
            hasChanged =  persisted?.lastCheckActivity != result

        }

        if (hasChanged)
        realmTransaction {
            // The condition is looked up again inside the transaction instead of reusing the
            // object read in the earlier realm scope.
            DataStorage.getConditionById(this, condition!!.id !!)?.let{
                it.lastCheckActivity = result
                it.lastCheckTimestamp = MlDateTime.now().timeStamp
            }
        }
    }

    result
}catch (e : Exception){
    ContextChecker.Problems.genericProblem = true
    ContextChecker.Problems.problemMessages += e.localizedMessage ?: ""
    false
}

fun Condition.TimeRange.isActiveStraight(time : MlTime)
        = when {
    // Both bounds are inclusive. When from is not less than to, the range wraps past midnight:
    // 22:00 to 06:00 matches 23:00 and 05:00 but not 12:00. With from equal to to, the two ranges
    // together cover the whole day.
    from < to -> time in from..to
    else -> time in from..MlTime.dayEnd || time in MlTime.dayStart..to
}

/**
 * The value at the date's dayOfWeek position in toBooleanArray is the result. The array therefore
 * needs an entry for every position that dayOfWeek can produce.
 */
fun Condition.DayOfTheWeek.isActiveStraight(date: MlDate) = toBooleanArray()[date.dayOfWeek.index0]

/**
 * Whole seconds are cut into blocks of length seconds, and even-numbered blocks are active. With
 * seconds = 10, 35000 ms falls in block 3 (inactive) and 45000 ms falls in block 4 (active).
 */
fun Condition.EveryN.isActiveStraight(milliseconds : Long) = (milliseconds / 1000).toInt() / seconds % 2 == 0

/**
 * A Location condition always evaluates as inactive here, so its straight interval sequence is
 * always Empty.
 */
fun Condition.Location.isActiveStraight(location: MlLocation?) = false

@Suppress("EXHAUSTIVE_WHEN")
fun Condition.Compound.isActiveStraight(time: MlDateTime, location: MlLocation?) =
        if (nestedConditions.isEmpty()) false
        else when (operation) {
            // Every child is evaluated through isActive, so each child's own inversion applies.
            // All children are mapped before any or all is applied. Children are called without
            // writeLastCheckedValues, so they never save values.
            Condition.Compound.Operation.OR ->
                nestedConditions.map { it.isActive(time, location) }.any { it }
            Condition.Compound.Operation.AND ->
                nestedConditions.map { it.isActive(time, location) }.all { it }
            else -> {
                // Any operation other than OR and AND is flagged as a generic problem and
                // evaluates to false.
                ContextChecker.Problems.genericProblem = true
                false
            }
        }

fun Condition?.activationIntervals(fromDateTime: MlDateTime, location: MlLocation? = MlLocation.current()): MlIntervalsSequence = this?.let{
    val straightResult =
            when (it) {
                is Condition.TimeRange -> it.straightActivationIntervals(fromDateTime)
                is Condition.DayOfTheWeek -> it.straightActivationIntervals(fromDateTime)
                is Condition.EveryN -> it.straightActivationIntervals(fromDateTime)
                is Condition.Location -> it.straightActivationIntervals(location)
                is Condition.Compound -> it.straightActivationIntervals(fromDateTime, location)
            }

    // Inversion applies to the whole sequence, not to each interval. A null condition gives an
    // Empty sequence.
    if (it.inverted) straightResult.inverted() else straightResult
} ?: MlIntervalsSequence.Empty


fun Condition.TimeRange.straightActivationIntervals(time: MlDateTime)
: MlIntervalsSequence {
    // Chooses which day's occurrence of the range to start from. For 09:00–17:00 at 18:00, today's
    // range is over, so the start is tomorrow at 09:00. For 22:00–06:00 at 03:00, the current
    // range began yesterday at 22:00. Otherwise the start is today at from, which may still be
    // ahead of time.
    val timeStamp = when {
        from < to && to < time.mlTime -> MlDateTime(time.mlDate.shiftDay(1), from).timeStamp
        from > to && to > time.mlTime -> MlDateTime(time.mlDate.shiftDay(-1), from).timeStamp
        else -> MlDateTime(time.mlDate, from).timeStamp
    }

    // The end is the start plus the range's length. For a wrapping range, the length is the rest
    // of the day plus to: 22:00–06:00 gives 86400000 − 79200000 + 21600000 = 28800000 ms (8 h).
    // When from equals to, the length is a full day.
    val (startValue, endValue) =
            timeStamp to (if (to > from) to.millisFromDayStart + timeStamp - from.millisFromDayStart
            else 86400000 - from.millisFromDayStart + timeStamp + to.millisFromDayStart)

    // the same range repeats every day (86400000 ms)
    return MlIntervalsSequence.Straight(
            initialValue = MlInterval.Closed(startValue, endValue),
            generator = { prev -> prev.shift(86400000) }
    )
}


fun Condition.DayOfTheWeek.straightActivationIntervals(time: MlDateTime): MlIntervalsSequence {
    // With no active day, findNextActiveDate would never return, so an Empty sequence is returned
    // before it is called.
    if (toBooleanArray().none { it }) return MlIntervalsSequence.Empty

    val nextNearestActiveDate =
            findNextActiveDate(time.mlDate)

    // Each interval spans one whole active date, from its start to the next day's start.
    // Consecutive active days therefore give touching intervals, not one merged interval.
    val startValue = nextNearestActiveDate.timeStamp
    val endValue = nextNearestActiveDate.shiftDay(1).timeStamp

    return MlIntervalsSequence.Straight(
        initialValue = MlInterval.Closed(startValue, endValue),
        generator = { prev -> findNextActiveDate(MlDateTime(prev.startValue).mlDate.shiftDay(1)).let {
            val startValue = it.timeStamp
            MlInterval.Closed(startValue,
                    it.shiftDay(1).timeStamp)
        } }
    )
}

/**
 * Returns fromDate itself when it is active. The loop ends only when an active day exists, so
 * callers must ensure at least one.
 */
fun Condition.DayOfTheWeek.findNextActiveDate(fromDate : MlDate) : MlDate {
    var date = fromDate
    while(!isActiveDay(date.dayOfWeek)){
        date = date.shiftDay(1)
    }

    return  date
}

fun Condition.EveryN.straightActivationIntervals(time: MlDateTime) : MlIntervalsSequence{
    val timeMillis = time.timeStamp

    val millisecondsBetweenStates = seconds * 1000
    val intervalMillisecond = 2 * millisecondsBetweenStates
    // When the current time is inside an active phase, the current period is used; otherwise this
    // rounds up to the next full on/off period. With seconds = 10 and time 35000 ms, the
    // period is 20000 ms and the start is 40000.
    val startValue = timeMillis - (timeMillis % intervalMillisecond) +
            (if (timeMillis % intervalMillisecond < millisecondsBetweenStates) 0 else intervalMillisecond)

    // Each interval is the active half of one cycle, and the generator jumps a full cycle. With
    // seconds = 10 and start 40000, this gives [40000, 50000], then [60000, 70000].
    return MlIntervalsSequence.Straight(
            initialValue = MlInterval.Closed(startValue, startValue + millisecondsBetweenStates),
            generator = { prev -> prev.shift(intervalMillisecond) })
}


fun Condition.Location.straightActivationIntervals(location: MlLocation?): MlIntervalsSequence{
    return if (isActiveStraight(location)) MlIntervalsSequence.Infinite else MlIntervalsSequence.Empty
}

fun Condition.Compound.straightActivationIntervals(time: MlDateTime, location: MlLocation?): MlIntervalsSequence
        = if (nestedConditions.isEmpty()) MlIntervalsSequence.Empty
        else
            if (nestedConditions.size == 1) {
                // A single child is used directly, with its own inversion already applied. Two or
                // more children are merged through findInterval.
                nestedConditions.first().activationIntervals(time, location)
            } else
                when(val currentActiveMlInterval = this.findInterval(time)){
                    is MlInterval.Empty -> MlIntervalsSequence.Empty
                    is MlInterval.Infinite -> MlIntervalsSequence.Infinite
                    else -> {
                        MlIntervalsSequence.Straight(
                                initialValue =  currentActiveMlInterval,
                                generator = { prev ->
                                    findInterval(MlDateTime(prev.endValue).shiftMinute(1)) })
                    }
                }


fun Condition.Compound.findInterval(time: MlDateTime) : MlInterval{

    val nestedSequences = nestedConditions.
            map{it.activationIntervals(fromDateTime = time) }
    // The earliest head is consumed from its sequence here. The Empty and Infinite checks below
    // look only at sequence types, so they are not affected by this.
    val (currentInterval, currentSequence) =
            nestedSequences.findEarlierHeadAndTail()
    val hasEmpty = nestedSequences.any { it is MlIntervalsSequence.Empty }
    val hasInfinite = nestedSequences.any { it is MlIntervalsSequence.Infinite }


    return when(this.operation){
        Condition.Compound.Operation.AND -> {
            when {
                // An AND with any child that is never active can never be active. Infinite
                // children supply no heads, so they place no limit on the AND result.
                hasEmpty -> MlInterval.Empty
                else -> andHandle(currentInterval, currentSequence, nestedSequences)
            }
        }
        Condition.Compound.Operation.OR -> {
            when{
                // An OR with any child that is always active is always active.
                hasInfinite -> MlInterval.Infinite
                else -> orHandle(currentInterval, nestedSequences)
            }
        }
    }
}

// Takes the earliest head among the finite sequences and drops it from its sequence
fun List<MlIntervalsSequence>.findEarlierHeadAndTail() : Pair<MlInterval, MlIntervalsSequence> {

    // Empty and Infinite sequences have no head to compare. When no other sequence remains, the
    // result is an Empty interval paired with an Empty sequence.
    val filtered = this.filter {it is MlIntervalsSequence.Straight
            || it is MlIntervalsSequence.Inverted}


    val result = filtered
            .map { it.peek() to it }
            .minByOrNull{it.first.startValue}
            ?.also  {  it.second.drop(1) }

    return result ?: (MlInterval.Empty to MlIntervalsSequence.Empty)

}

// Grows the interval by merging all straight heads that intersect or touch it
fun Condition.Compound.orHandle(interval: MlInterval, nestedSequences: List<MlIntervalsSequence>) : MlInterval {
    var currentInterval = interval
    while (true) {
        // Only Straight sequences are merged here. Inverted sequences contribute at most the
        // starting interval.
        val straight = nestedSequences.filterIsInstance<MlIntervalsSequence.Straight>()
        // Heads are peeked and only those that intersect or touch the grown interval are taken, so
        // the loop only ends once no remaining head intersects or touches it.
        val straightHeads = straight.map{it.peek() to it}
        val currents = straightHeads.
                filter { it.first.intersects(currentInterval) || it.first.neighbourOf(currentInterval) }


        if (currents.isEmpty())
            return currentInterval
        else
            currents.forEach { it.second.get(); currentInterval = (currentInterval.union(it.first)).first() }

    }
}

// Looks for a head that intersects the nearest heads of all other sequences
fun Condition.Compound.andHandle(interval: MlInterval, sequence: MlIntervalsSequence,
                                 nestedSequences: List<MlIntervalsSequence>) : MlInterval {
    var currentInterval = interval
    var currentSequence = sequence
    while (true){
        // The sequence that supplied the current interval is left out, and Empty and Infinite
        // sequences are ignored.
        val nonCurrentSequences  = nestedSequences.without(currentSequence)
                .filter { it is MlIntervalsSequence.Straight
                        || it is MlIntervalsSequence.Inverted }
        val nearestIntervals = nonCurrentSequences.map { it.peek() }
        // The result is found when every other sequence's next head overlaps the current interval.
        // It is their common part: [0, 10] with heads [5, 20] and [8, 12] gives [8, 10].
        if (nearestIntervals.all { it.intersects(currentInterval) }){
            nearestIntervals.forEach {
                currentInterval = currentInterval.intersection(it)
            }
            return currentInterval
        }

        else{
            // Otherwise the next earliest head across all sequences becomes the candidate. The
            // loop ends only when a candidate overlaps every other head.
            nestedSequences.findEarlierHeadAndTail().also {
                currentInterval = it.first
                currentSequence = it.second
            }
        }
    }
}
