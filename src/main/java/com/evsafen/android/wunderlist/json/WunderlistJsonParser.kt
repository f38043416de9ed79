package com.evsafen.android.wunderlist.json

import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.date.MlTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.db.RealmManager
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.entities.TaskEntity

import io.realm.Realm
import io.realm.RealmList
import io.realm.exceptions.RealmException

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 *
 * Parser to fill local realm with data from WunderList
 */

class WunderlistJsonParser {

    /**
     * Local realm instance
     */
    var realm: Realm? = null

    /**
     * Parser fills local data storage with data from WunderList json
     *
     * @param wunderlistJson Json with data from WunderList API
     * @return `AppEntity` that represents local application data storage, contains data
     * obtained from WunderList json.
     * @throws WunderlistParserException
     * @throws RealmException
     */
    @Throws(RealmException::class)
    fun parse(wunderlistJson: String): AppEntity {
        // The old data is deleted in the same transaction as the new rows are written, and the
        // transaction is committed only when parsing went through; a failure leaves the old data.
        try {
            val name = WunderlistJsonParser::class.java.simpleName
            realm = RealmManager.getInstance(name)
            realm?.beginTransaction()
            realm?.deleteAll()
            // The AppEntity row must exist before any parser runs, since BoxParser adds every box
            // to it.
            realm?.createObject(AppEntity::class.java)
            parseJson(wunderlistJson)
            realm?.commitTransaction()
            return DataStorage.getAppEntity(realm)
        } catch (e: JSONException) {
            Timber.e(e.localizedMessage)
            throw WunderlistParserException(e)
        } catch (e: IllegalStateException) {
            Timber.e(e.localizedMessage)
            throw RealmException("Can not access to realm", e)
        } finally {
            // A failed parse is rolled back before close; closing with an open transaction would
            // fail.
            if (realm?.isInTransaction == true) realm?.cancelTransaction()
            RealmManager.close(WunderlistJsonParser::class.java.simpleName)
            // Cleared so a later call cannot reach the closed instance.
            realm = null
        }
    }

    /**
     * Parse all data, obtained from json.
     * First of all we parse lists.
     * So, the order of elements parsing very important!
     * Order of parser:
     * 1. BoxParser - at first, parsing all lists
     * 2. TaskParser parsing tasks
     * 3. ReminderParser
     * 4. TaskParser parsing subtasks
     * 5. NoteParser
     * 6. TaskPositionsParser.class
     * 7. SubtaskPositionsParser.class
     *
     * @param data Json data is obtained from WunderList API
     * @throws JSONException If an error occurs while parsing json
     */
    @Throws(JSONException::class)
    fun parseJson(data: String) {
        val jsonObject = JSONObject(data)
        val root = jsonObject.getJSONObject(JSON_ROOT)
        // The enum's declaration order is the parsing order: reminders, notes and positions look
        // up tasks, schedules and boxes by id, so those must already exist.
        for (dataType in DataTypes.values()) {
            root.parseArray(realm, dataType)
        }
    }

    /**
     * Different types of data, obtained with WunderList api
     *
     * @param jsonTitle Title of json array with this type of data
     */
    enum class DataTypes(val jsonTitle: String) {
        /**
         * Do not reorder these constants; parseJson walks values() in declaration order and later
         * types depend on rows created by earlier ones.
         */
        LISTS("lists"),
        TASKS("tasks"),
        REMINDERS("reminders"),
        SUBTASKS("subtasks"),
        NOTES("notes"),
        TASK_POSITIONS("task_positions"),
        SUBTASK_POSITIONS("subtask_positions");

        /**
         * Creates an parser for current data type, current data type defines parser
         *
         * @param realm Local realm
         * @param item One object in array, that store data
         * @return Parser for `item` object
         * @throws NullPointerException if `realm` is `null`
         * @see IObjectParser to view different parsers
         */
        @Throws(NullPointerException::class)
        fun createParser(realm: Realm?, item: JSONObject): IObjectParser {
            // Raised before any parser is built, so an unset realm fails on the first array item
            // rather than mid-write.
            if (realm == null) throw NullPointerException("Realm instance is null")
            return when (this) {
                LISTS -> WunderlistJsonParser.BoxParser(realm, item)
                // Subtasks use the same parser as tasks, so a subtask with a recurrence also
                // becomes a ScheduleEntity.
                TASKS, SUBTASKS -> WunderlistJsonParser.TaskParser(realm, item)
                REMINDERS -> WunderlistJsonParser.ReminderParser(realm, item)
                NOTES -> WunderlistJsonParser.NoteParser(realm, item)
                TASK_POSITIONS -> WunderlistJsonParser.TaskPositionsParser(realm, item)
                SUBTASK_POSITIONS -> WunderlistJsonParser.SubtaskPositionsParser(realm, item)
            }
        }
    }

    /**
     * Exception when can not parse WunderList json
     */
    class WunderlistParserException(e: Throwable) : Exception(e)

    /**
     * Parser that fill local storage
     */
    interface IObjectParser {
        /**
         * Parse object from json
         * @throws RealmException - if can not access to `Realm instance`
         */
        @Throws(RealmException::class)
        fun parse()
    }

    /**
     * Parser to fill entity `BoxEntity`
     *
     * @see BoxEntity
     * @see RealmObject
     */
    class BoxParser(private val realm: Realm, box: JSONObject) : IObjectParser {

        /**
         * Ids are read as longs and stored as strings; lookups elsewhere must use the same decimal
         * form.
         */
        private var id: String = box.getLong(JSON_ID).toString()

        private var title: String = box.getString(JSON_BOX_TITLE)

        override fun parse() {
            val box = realm.createObject(BoxEntity::class.java, id)
            box.name = title

            // we need to find default box
            val boxQuery = realm.where(BoxEntity::class.java)
            boxQuery?.let {
                it.equalTo("isDefault", true)?.let { query ->
                    // if there is not default box
                    if (query.count() == 0L) {
                        // set default box with name = "inbox"
                        box.isDefault = title == "inbox"
                    }
                    // we need to add this box to the global app data storage
                    DataStorage.getAppEntity(realm).addBox(realm, box)
                }
            }
        }
    }

    /**
     * Parser to fill entity `TaskEntity`
     *
     * @see TaskEntity
     * @see RealmObject
     */
    class TaskParser(private val realm: Realm, task: JSONObject) : IObjectParser {

        private val id = task.getLong(JSON_ID).toString()

        /**
         * A missing list_id gives "-1", which fillTask checks before looking up a box.
         */
        private val listId: String = task.getLongSafe(JSON_BOX_ID).toString()

        private val title = task.getString(JSON_TITLE)

        private val completed = task.getBoolean(JSON_COMPLETED)

        private val starred: Boolean

        private val dueDate: MlDate?

        private val recurrenceLogic: String?

        init {
            val dueDateString = task.getStringSafe(JSON_DUE_DATE)

            val recurrenceType = task.getStringSafe(JSON_REC_TYPE)

            val recurrenceCount = task.getIntSafe(JSON_REC_COUNT)

            this.starred = task.getBooleanSafe(JSON_STARRED)

            // A missing or empty due date gives null, so the task gets no due date.
            this.dueDate = this.isoDate(dueDateString)?.let { MlDateTime(it.time).mlDate }

            // Month and year rules embed the due date's day.
            recurrenceLogic = getRepeatLogic(recurrenceType, recurrenceCount, dueDate?.day)

        }

        /**
         * Check is this `object` is schedule
         *
         * @return `true` if object is schedule, `false` is object is task
         */
        internal val isSchedule: Boolean
            get() = recurrenceLogic != null

        /**
         * Function to fill entity `TaskEntity` params
         *
         * @see TaskEntity
         */
        internal fun fillTask() {
            val dbTask = realm.createObject(TaskEntity::class.java, id)

            val time = MlDateTime.now()

            dbTask.title = title

            dbTask.isStarred = starred

            dbTask.isCompleted = completed

            dbTask.priority = TaskEntity.PRIORITY_NOT_SET

            dbTask.contexts = RealmList()

            // Only completed tasks are put into their box here; the rest get a box from
            // TaskPositionsParser.
            if (completed) {
                dbTask.lastCompletion = time.timeStamp
                if (listId != (-1).toString()) {
                    val box = DataStorage.getBoxById(realm, listId)
                    box?.addTask(realm, dbTask)
                }
            }

            dueDate?.let {
                dbTask.dueDate = it
            }

            dbTask.lastModification = time.timeStamp
        }

        /**
         * Function to fill entity `ScheduleEntity` params
         *
         * @see ScheduleEntity
         */
        internal fun fillSchedule() {
            val schedule = realm.createObject(ScheduleEntity::class.java, id)

            schedule.title = title

            schedule.repeatRegular = recurrenceLogic

            schedule.setStarting(realm, dueDate)

            schedule.priority = TaskEntity.PRIORITY_NOT_SET

            schedule.exclusions = RealmList()

            schedule.contexts = RealmList()

            schedule.dueDateOffset = null

            schedule.dueTime = null
        }

        /**
         * Parse schedule or task from json to local storage
         */
        override fun parse() {
            // A task with a recurrence becomes a ScheduleEntity instead of a TaskEntity, so later
            // lookups must try both.
            if (isSchedule) {
                fillSchedule()
            } else {
                fillTask()
            }
        }

        /**
         * Method to get time from string formatted by iso
         *
         * @param dueDate Time in iso format
         * @return Parsed date, or `null` if the string is empty
         */
        fun isoDate(dueDate: String): Date? {
            // Only the empty string gives null; any unparseable text becomes Date(0).
            if (dueDate == "") {
                return null
            }
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            return try {
                format.parse(dueDate)
            } catch (e: ParseException) {
                // if can not format string to date - we return 0
                // just a stub
                Date(0)
            }
        }

        /**
         * Return recurrence logic, using json data about task.
         *
         * @param recurrenceType : day, week, month, year
         * @param recurrenceCount : count of repeat
         * @param day : day of month of the due date - need for month repeat and year repeat
         * @return logic for other class to identify when a task will be repeated
         */
        fun getRepeatLogic(recurrenceType: String?, recurrenceCount: Int, day: Int?): String? {
            /*    0 - Minute
                 1 - Hour
                 2 - Day of the month
                3 - Month
                4 - Day of the week*/
            when (recurrenceType) {
                "day" -> if (recurrenceCount == 1) {
                    // Example: day with count 3 gives "* * N:3 *"; a count of 1 gives the plain
                    // every-day rule.
                    return "* * * *"
                } else {
                    return "* * N:$recurrenceCount *"
                }
                "week" -> return "* * N:" + recurrenceCount * 7 + " *"
                "month" -> return "* * $day N:$recurrenceCount"
                "year" -> return "* * $day N:" + recurrenceCount * 12
                "", null -> return null
            }
            // Any other non-empty type, such as an unknown word, falls back to every day.
            return "* * * *"
        }

    }

    /**
     * Parses reminder and set date+time for task or subtask
     */
    class ReminderParser(private val realm: Realm, reminder: JSONObject) : IObjectParser {

        private val entityId: String = reminder.getLong(JSON_TASK_ID).toString()

        private val date: MlDate?

        private val time: MlTime?

        init {
            val dueStringDate = reminder.getStringSafe(JSON_REMINDER_DATE)
            //time string is equal to date string
            val dueTimeDate = this.isoDate(dueStringDate)
            // A missing or unreadable date string parses as Date(0), so the reminder then sets the
            // epoch date and time.
            val dueDateTime = MlDateTime(dueTimeDate.time)
            date = dueDateTime.mlDate
            time = dueDateTime.mlTime
        }

        override fun parse() {
            // fill instance TaskEntity
            val task = DataStorage.getTaskById(realm, entityId)
            if (task != null) {
                task.dueDate = this.date
                task.dueTime = this.time
                // Return so an id found as a task is not also looked up as a schedule.
                return
            }
            val schedule = DataStorage.getScheduleById(realm, entityId)
            if (schedule != null) {
                schedule.isDueDatePresent = true
                schedule.dueDateOffset = 0
                // Schedules keep only the reminder time; the date becomes an offset of 0 from each
                // occurrence.
                schedule.dueTime = time
            }
        }

        fun isoDate(date: String): Date {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH)
            return try {
                format.parse(date)
            } catch (e: ParseException) {
                // if can not format string to date - we return 0
                // just a stub
                Date(0)
            }

        }
    }

    /**
     * Parser to parse notes and set `note` for tasks/subtasks
     */
    class NoteParser(private val realm: Realm, note: JSONObject) : IObjectParser {
        private var entityId: String = note.getLong(JSON_TASK_ID).toString()

        private var content: String = note.getString(JSON_NOTE_CONTENT)

        override fun parse() {
            val task = DataStorage.getTaskById(realm, entityId)
            if (task != null) {
                task.isNotePresent = true
                task.note = content
                return
            }
            val schedule = DataStorage.getScheduleById(realm, entityId)
            if (schedule != null) {
                schedule.isNotePresent = true
                schedule.note = content
            }
        }
    }

    /**
     * Parser to set position of tasks in a box.
     * Use this parser BEFORE `SubtaskPositionsParser` in parsers list
     */
    class TaskPositionsParser(private val realm: Realm, position: JSONObject) : IObjectParser {
        /**
         * The box is looked up when the parser is built; an unknown list id makes parse throw.
         */
        private var box: BoxEntity? = DataStorage.getBoxById(this.realm, position.getLong(JSON_LIST_ID).toString())

        private var tasks: MutableList<TaskEntity> = ArrayList()

        private var schedules: MutableList<ScheduleEntity> = ArrayList()

        init {
            val tasksPositions = position.getJSONArray(JSON_ID_VALUES)
            val positionLength = tasksPositions.length()
            for (i in 0 until positionLength) {
                val id = tasksPositions.getLong(i).toString()
                val task = DataStorage.getTaskById(this.realm, id)
                // Ids matching neither a task nor a schedule are skipped silently.
                if (task != null) {
                    this.tasks.add(task)
                } else {
                    val schedule = DataStorage.getScheduleById(this.realm, id)
                    if (schedule != null) {
                        this.schedules.add(schedule)
                    }
                }
            }
        }

        override fun parse() {
            box?.let { box ->
                tasks.forEach {
                    box.addTask(realm, it)
                }
                schedules.forEach {
                    box.addSchedule(realm, it)
                }
            } ?: throw NullPointerException("Box doesn't exist")
        }
    }

    /**
     * Parser sets subtask's position
     * Use `TaskPositionsParser` BEFORE this parser
     */
    class SubtaskPositionsParser(private val realm: Realm, position: JSONObject) : IObjectParser {

        /**
         * The parent is resolved at construction; if it is missing, parse does nothing.
         */
        private var parent: TaskEntity? = DataStorage.getTaskById(this.realm, position.getLong(JSON_TASK_ID).toString())

        private var children: MutableList<TaskEntity>

        init {
            this.children = ArrayList()
            // we need to get all subtasks positions
            val subtasksPositions = position.getJSONArray(JSON_ID_VALUES)
            val subtaskCount = subtasksPositions.length()
            for (i in 0 until subtaskCount) {
                // Children are only tasks; a subtask that became a schedule is not attached.
                val task = DataStorage.getTaskById(this.realm, subtasksPositions.getLong(i).toString())
                if (task != null) {
                    this.children.add(task)
                }
            }
        }

        override fun parse() {
            parent?.let { parent ->
                children.forEach { child ->
                    child.depthLevel = 1
                    parent.addChildOrUpdate(realm, child)
                }
            }
        }
    }

    companion object {
        /**
         * All json keys, are used in WunderlistJsonParser for parsing
         */
        /**
         * Common json root, that contains data of import
         */
        private val JSON_ROOT = "data"
        /**
         * Key for reading id of object
         *
         * @see BoxParser
         * @see TaskParser
         */
        private val JSON_ID = "id"
        /**
         * Key for reading title of object
         */
        private val JSON_BOX_TITLE = "title"
        /**
         * Key for reading title of object
         */
        private val JSON_TITLE = "title"
        /**
         * Key for reading flag `isCompleted`
         *
         * @see TaskParser
         */
        private val JSON_COMPLETED = "completed"
        /**
         * Key for reading dueDate for tasks
         */
        private val JSON_DUE_DATE = "due_date"
        /**
         * Key for reading date and time of a reminder
         *
         * @see WunderlistJsonParser.ReminderParser
         */
        private val JSON_REMINDER_DATE = "date"
        /**
         * Key for reading type of repeat logic
         */
        private val JSON_REC_TYPE = "recurrence_type"
        /**
         * Key for reading value of repeat(how much days, months etc)
         */
        private val JSON_REC_COUNT = "recurrence_count"
        /**
         * Key for reading flag `isStarred`
         */
        private val JSON_STARRED = "starred"
        /**
         * Key for reading task id
         *
         * @see WunderlistJsonParser.NoteParser
         */
        private val JSON_TASK_ID = "task_id"
        /**
         * Key to read content of note
         */
        private val JSON_NOTE_CONTENT = "content"
        /**
         * Key for reading box id
         *
         * @see TaskParser
         * @see WunderlistJsonParser.TaskPositionsParser
         * @see JSON_LIST_ID
         */
        private val JSON_BOX_ID = "list_id"
        /**
         * key for reading id of list, to get tasks positions
         *
         * @see WunderlistJsonParser.TaskPositionsParser
         * @see JSON_BOX_ID
         */
        private val JSON_LIST_ID = "list_id"
        /**
         * Key to read array with id of object - to set positions for tasks/subtasks
         */
        private val JSON_ID_VALUES = "values"
    }

}
