/*
 * Recomputes task reminders for roughly the next day. It collects uncompleted tasks with an active
 * reminder, plus virtual instances built from schedules for today and tomorrow, and turns each one
 * into timestamped ReminderRecords from its hide-until interval and its context intervals. It then
 * cancels every previously scheduled alarm and schedules one alarm per distinct timestamp. run
 * starts runAlgorithm on a background coroutine and uses a flag to skip overlapping runs.
 * processContexts keeps per-task interval ends in remindersLocalStorage, so an already open
 * context interval is reminded about at most once.
 */
package com.evsafen.android.reminders

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.bkgCoroutine
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.list.RealTaskElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.models.list.VirtualTaskElement
import com.evsafen.android.reminders.interval.MlInterval
import com.evsafen.android.reminders.interval.activationIntervalsIntersection
import com.evsafen.android.reminders.interval.endValue
import com.evsafen.android.reminders.interval.intersectWithInterval
import com.evsafen.android.reminders.interval.intersection
import com.evsafen.android.reminders.interval.nearestIntervalsOfContexts
import com.evsafen.android.reminders.interval.startOrNull
import com.evsafen.android.utils.TaskUtils
import io.realm.Realm
import kotlinx.coroutines.delay
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

object RemindersAlgorithm : KoinComponent {

    /**
     * Resolved lazily through Koin; holds the scheduled reminders by timestamp and the last saved
     * context interval end for each task.
     */
    val remindersLocalStorage: IRemindersLocalStorage by inject()

    /**
     * Stays true for the whole coroutine, including the 500 ms wait, so calls made during that
     * time are dropped rather than queued.
     */
    private var isRunning = false

    fun run(scheduleGeofences: Boolean = true) {
        if (isRunning) {
            Timber.w("Skip algorithm run. It is already running.")
            return
        }

        bkgCoroutine {
            isRunning = true
            // Any run requested during this wait is skipped, so a burst of triggers ends in one
            // recalculation.
            delay(500L)
            try {
                val startTime = System.currentTimeMillis()
                runAlgorithm(scheduleGeofences)
                Timber.i("REM: Reminders was recalculated: ${System.currentTimeMillis() - startTime} ms.")
            } finally {
                // The flag is cleared even if runAlgorithm throws, so later runs are not blocked.
                isRunning = false
            }
        }
    }

    suspend fun runAlgorithm(
        scheduleGeofences: Boolean,
    ) {
        // Task ids and records are produced while Realm is open; the ids cover real and virtual
        // elements alike and are used at the end to prune stored interval ends.
        val (reminderIds, recordsToSchedule) = withRealm {
            val taskElements = withRealm { getTaskElementsWithReminders(this) }
            val recordsToSchedule = calculateReminders(taskElements)
            // id() must be non-null for every element here, otherwise the whole run throws.
            taskElements.map { it.id()!! } to recordsToSchedule
        }
        // for debugging purposes:
        logScheduledData(recordsToSchedule)
        // old reminders data:
        clearAllReminders()
        // open DB is NOT needed after here:
        scheduleReminders(recordsToSchedule)

        // clear local storage for unnecessary tasks:
        remindersLocalStorage.clearIntervalsForOtherTasks(reminderIds)
    }

    /**
     * A schedule with an instance on both days yields two virtual elements, one for today and one
     * for tomorrow; tasks that RealTaskElement.fromTaskEntity cannot convert are dropped.
     */
    fun getTaskElementsWithReminders(realm: Realm): List<TaskElement> {
        val realTaskElements = DataStorage.getUncompletedTasks(realm)
            .filter { it.hasActiveReminder() }
            .mapNotNull { RealTaskElement.fromTaskEntity(it) }

        val today = MlDate.today()
        val tomorrow = today.shiftDay(1)
        val schedules = DataStorage.getAllSchedules(realm)
        val virtualTodayTaskElements =
            getTaskElementsWithRemindersOnDate(schedules, today)
        val virtualTomorrowTaskElements =
            getTaskElementsWithRemindersOnDate(schedules, tomorrow)

        return realTaskElements + virtualTodayTaskElements + virtualTomorrowTaskElements
    }

    fun getTaskElementsWithRemindersOnDate(
        schedules: List<ScheduleEntity>,
        date: MlDate
    ): List<VirtualTaskElement> {
        return schedules
            .filter { it.hasScheduledInstanceOnDate(date) }
            .map { TaskUtils.getVirtualTask(it, date) }
    }

    fun ScheduleEntity.hasScheduledInstanceOnDate(date: MlDate): Boolean {
        // An instance exists only when maxclusion is null or not later than the date; for example,
        // maxclusion set to tomorrow hides today's instance.
        return hasActiveReminder() && !DataStorage.hasExclusion(date, this) && (maxclusion?.let { it > date } != true)
    }

    fun calculateReminders(taskElements: List<TaskElement>): List<ReminderRecord> {
        // The window is 24 h = 86,400,000 ms after the current time.
        val maximumAlarmsRecalculationInterval = 24L * 60L * 60L * 1000L

        // MlDateTime.now() is read separately for each element, so window starts can differ
        // slightly between tasks.
        return taskElements.map { taskElement ->
            taskElement.toActivationRecords(
                MlDateTime.now().timeStamp,
                maximumAlarmsRecalculationInterval,
            )
        }.flatten()
    }

    /**
     * Reminders are computed inside [intervalLeftEnd, intervalLeftEnd + intervalLength], limited
     * to times not earlier than snoozedUntilDateTime.
     */
    fun TaskElement.toActivationRecords(
        intervalLeftEnd: Long,
        intervalLength: Long,
    ): List<ReminderRecord> {

        val taskId = id()!!

        // process hide until reminder:

        val allowedMlInterval = MlInterval.RightSemiInfinite(snoozedUntilDateTime.timeStamp)
        val (hideUntilInterval, hideUntilRecord) = processHideUntil(
            taskId,
            intervalLeftEnd,
            intervalLength,
            allowedMlInterval,
        )

        // process contexts:

        val (contextsIntervals, contextRecords) = processContexts(
            taskId,
            intervalLeftEnd,
            intervalLength,
            allowedMlInterval,
        )

        // combine hide until and context reminders:

        val allRecords = mutableListOf<ReminderRecord>()

        // When a hide-until time falls outside every context interval, it is moved to the first
        // later context start; for example, hide until 10:00 with a context interval starting at
        // 12:00 gives one hide-until record at 12:00. If no context start is later, no hide-until
        // record is added.
        when {
            hideUntilRecord == null ->
                Unit // no hide until reminder
            // This branch also covers an inactive context reminder, since processContexts then
            // returns intervals but no records.
            contextRecords.isEmpty() ->
                allRecords.add(hideUntilRecord) // only hide until reminder
            contextsIntervals.any { it.contains(hideUntilRecord.timeStamp) } ->
                allRecords.add(hideUntilRecord) // a context interval contains the hide until date
            else -> {
                // add earliest context reminder that is later to hide until reminder
                contextRecords.map { it.timeStamp }
                    .filter { scheduledDate -> scheduledDate > hideUntilRecord.timeStamp }
                    .minOrNull()?.let { earliestContextDate ->
                        allRecords.add(hideUntilRecord.copy(timeStamp = earliestContextDate))
                    }
            }
        }

        // drop context reminders that fall before the hide until start
        allRecords.addAll(contextRecords.filter { contextRecord ->
            hideUntilInterval.startOrNull?.let { contextRecord.timeStamp >= it } ?: true
        })

        return allRecords
    }

    fun TaskElement.processHideUntil(
        taskId: String,
        intervalLeftEnd: Long,
        intervalLength: Long,
        allowedInterval: MlInterval,
    ): Pair<MlInterval, ReminderRecord?> {
        // The hide-until interval is cut to end at the window's right edge, so starts more than a
        // day ahead produce nothing.
        val activationDateInterval = MlInterval.LeftSemiInfinite(intervalLength + intervalLeftEnd)
        val resultingInterval = hideUntilInterval intersection activationDateInterval

        // The record time is the start after snooze clipping and must not be in the past; for
        // example, with now at 10:00 and hide until 09:00 there is no record, but snoozed until
        // 11:00 gives one at 11:00.
        val activationStartNullable = (resultingInterval intersection allowedInterval).startOrNull
        return resultingInterval to if (
            huReminder.isActive()
            && activationStartNullable != null
            && activationStartNullable >= intervalLeftEnd
        ) {
            ReminderRecord(
                activationStartNullable,
                taskId,
                ReminderSource.HIDE_UNTIL,
                huReminder
            )
        } else {
            null
        }
    }

    fun TaskElement.processContexts(
        taskId: String,
        intervalLeftEnd: Long,
        intervalLength: Long,
        allowedMlInterval: MlInterval,
    ): Pair<List<MlInterval>, List<ReminderRecord>> {

        // applying contexts:
        // -> transform to set of mathematical (closed) intervals
        // -> calculate intersection of closed intervals that are not empty
        // -> get left interval endpoints (start points of result mathematical intervals)
        val nearestContextIntervals = inheritedContexts.nearestIntervalsOfContexts(
            intervalLeftEnd, intervalLength
        )
        // distinct prevents identical intervals from producing duplicate records at the same
        // start.
        val contextsIntervalsAll = nearestContextIntervals.activationIntervalsIntersection(
        ).distinct()

        val filteredContextIntervals =
            contextsIntervalsAll.intersectWithInterval(allowedMlInterval)

        Timber.i(
            "REMPC: " +
                    "Process contexts of $title -> $inheritedContexts -> $contextsIntervalsAll -> $filteredContextIntervals"
        )

        // Intervals are still computed and returned when the context reminder is inactive, because
        // toActivationRecords uses them to test the hide-until time.
        val allContextsRecords = if (contextReminder.isNotActive()) {
            emptyList()
        } else {
            filteredContextIntervals
                .mapNotNull { it.startOrNull }
                .map { ReminderRecord(it, taskId, ReminderSource.CONTEXTS, contextReminder) }
        }

        // Records whose start is at or before now belong to intervals that are already open.
        val pastContextRecords: List<ReminderRecord> = allContextsRecords
            .filter { record -> record.timeStamp <= intervalLeftEnd }

        Timber.i("REMPC: allContextsRecords = $allContextsRecords\tpastContextRecords = $pastContextRecords")

        var storedIntervalEndForTask = remindersLocalStorage.getIntervalEndForTask(taskId)
        Timber.w("REMPC: storedIntervalEndForTask = $storedIntervalEndForTask")

        // A stored end that matches no current interval end is stale, so it is cleared and read
        // back before the comparison below.
        if (filteredContextIntervals.none { it.endValue == storedIntervalEndForTask }) {
            // clear, since interval end is not present in current intervals (was removed):
            remindersLocalStorage.clearIntervalEndForTask(taskId)
            storedIntervalEndForTask = remindersLocalStorage.getIntervalEndForTask(taskId)
            Timber.w("REMPC: clearIntervalEndForTask")
        }

        // An open interval triggers a reminder only if the stored end lies before now. For
        // example, at 10:00 inside [08:00, 12:00] with an older stored end, a record is made and
        // 12:00 is saved; a run at 10:30 then sees 12:00 ≥ 10:30 and schedules nothing.
        val needToSchedulePast = pastContextRecords.isNotEmpty() && storedIntervalEndForTask < intervalLeftEnd

        Timber.i("REMPC: needToSchedulePast = $needToSchedulePast")

        val allowedPastContextRecords = if (needToSchedulePast) {
            // save to not schedule later
            filteredContextIntervals
                .map { it.endValue }
                .maxOrNull()?.let { intervalEnd ->
                    Timber.w("REMPC: saveIntervalEndForTask = $intervalEnd")
                    // The saved value is the largest end among all allowed intervals, not only
                    // among the past ones.
                    remindersLocalStorage.saveIntervalEndForTask(taskId, intervalEnd)
                }

            // TODO: merge them all to one?
            listOf(ReminderRecord(intervalLeftEnd, taskId, ReminderSource.CONTEXTS, contextReminder))
        } else { emptyList() }

        Timber.i("REMPC: allowedPastContextRecords = $allowedPastContextRecords")

        // Because infix to binds looser than + and -, the records are combined first. The result
        // has the future context records plus at most one record at now. The intervals returned
        // are the unclipped ones, not those limited by snooze.
        return contextsIntervalsAll to allContextsRecords - pastContextRecords + allowedPastContextRecords
    }

    /**
     * Each stored timestamp is cancelled before the stored list is wiped. runAlgorithm calls this
     * before scheduleReminders, which would otherwise cancel the new alarms as well.
     */
    fun clearAllReminders() {
        remindersLocalStorage.getAllScheduledReminders()
            .forEach { (timeStamp) ->
                RemindersScheduler.cancelReminder(MlDateTime(timeStamp))
            }
        remindersLocalStorage.clearAllScheduledReminders()
    }

    fun scheduleReminders(reminders: List<ReminderRecord>) {
        // Records are grouped by timestamp; for example, two tasks both due at 12:00 are saved
        // together under one key and get a single alarm.
        val uniqueTimestampsToRecords = mutableMapOf<Long, MutableList<ReminderRecord>>()
        reminders.forEach { r ->
            val timeStamp = r.timeStamp
            if (timeStamp !in uniqueTimestampsToRecords) {
                uniqueTimestampsToRecords[timeStamp] = mutableListOf()
            }
            uniqueTimestampsToRecords[timeStamp]?.add(r)
        }

        uniqueTimestampsToRecords.forEach { (timeStamp, records) ->
            remindersLocalStorage.saveScheduledRemind(timeStamp, records)
            RemindersScheduler.scheduleReminder(MlDateTime(timeStamp))
        }
    }

    fun logScheduledData(records: List<ReminderRecord>) {
        Timber.v("REM: Calculated Reminders")

        // Each record is looked up both as a task and as a schedule. Only lookups that return a
        // title are logged, so a record found in neither place does not appear.
        val logRecords = toLogRecords(records, "Real") { realm, taskId ->
            DataStorage.getTaskById(realm, taskId)?.title
        } + toLogRecords(records, "Virtual") { realm, scheduleId ->
            DataStorage.getScheduleById(realm, scheduleId)?.title
        }

        logRecords.forEach {
            Timber.v("REM: [${it.type}]\t${it.title} -> ${it.dateTime}")
        }
        ReminderAlgorithmLogger.log(MlDateTime.now(), logRecords)
    }

    fun toLogRecords(
        records: List<ReminderRecord>,
        type: String,
        getTitle: (Realm, String) -> String?,
    ): List<ReminderAlgorithmLogger.Record> = withRealm {
        // A separate Realm is opened for each call, so logScheduledData opens two.
        records
            .map { getTitle(this, it.entityId) to it.timeStamp }
            .filter { it.first != null }
            .map { (title, date) ->
                ReminderAlgorithmLogger.Record(
                    type = type, title = title ?: "",
                    MlDateTime(date),
                )
            }
    }
}
