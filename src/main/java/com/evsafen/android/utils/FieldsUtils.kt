/*
 * Builds the editor fields for boxes, contexts, schedules and tasks on add/edit screens, and wraps
 * each one in a FieldBox that carries the caller's id. Each factory loads the entity's current
 * values into a new field and attaches a listener that writes the user's edits straight back into
 * that entity. The entity is therefore state shared between the field and the caller. Factories
 * for optional parts first set the entity's matching "present" flag. Their onDelete handlers clear
 * the values, reset the flag and then run the caller's onDelete callback. Context-related fields
 * get a Change.Publisher in their constructor and are then subscribed to that same publisher.
 */
package com.evsafen.android.utils

import android.app.Activity

import com.evsafen.android.addedit.fields.AllConditions
import com.evsafen.android.addedit.fields.FieldRootLayout.FieldBox
import com.evsafen.android.addedit.fields.optional.ContextField
import com.evsafen.android.addedit.fields.optional.DueDateField
import com.evsafen.android.addedit.fields.optional.HideUntilField
import com.evsafen.android.addedit.fields.optional.NoteField
import com.evsafen.android.addedit.fields.optional.OffsetField
import com.evsafen.android.addedit.fields.optional.PriorityField
import com.evsafen.android.addedit.fields.optional.condition.CompoundField
import com.evsafen.android.addedit.fields.required.ActivationField
import com.evsafen.android.addedit.fields.required.EditBoxField
import com.evsafen.android.addedit.fields.required.EditContextField
import com.evsafen.android.addedit.fields.required.EditScheduleField
import com.evsafen.android.addedit.fields.required.EditTaskField
import com.evsafen.android.addedit.fields.required.ExclusionField
import com.evsafen.android.addedit.fields.required.PathField
import com.evsafen.android.addedit.fields.required.PreviewField
import com.evsafen.android.addedit.fields.required.RepeatLogicField
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.ConditionEntity
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.models.logics.DueTemplate
import com.evsafen.android.models.logics.repeat.RepeatTemplate
import com.evsafen.android.reminders.ReminderType

import io.realm.Realm
import io.realm.RealmList

/**
 * Holds no state of its own; every call builds a new field and FieldBox, so two calls with the
 * same entity give two independent views writing to that one entity.
 */
object FieldsUtils {

    /**
     * The isSubscribed flag is passed through to the field's setData unchanged; no listener is
     * attached, so this factory writes nothing back to the entity.
     */
    fun createEditBoxField(boxEntity: BoxEntity, id: Int, isSubscribed: Boolean): FieldBox {
        val editBoxField = EditBoxField()
        editBoxField.setData(boxEntity, isSubscribed)
        return FieldBox(editBoxField, id)
    }

    /**
     * The field gets the publisher in its constructor and is also subscribed to it, so it is tied
     * to that publisher in both directions.
     */
    fun createEditContextField(contextEntity: ContextEntity, conditionEntity: ConditionEntity,
                               id: Int, isSubscribed: Boolean, publisher: Change.Publisher): FieldBox {
        val editContextField = EditContextField(contextEntity, conditionEntity, isSubscribed, publisher)
        publisher.subscribe(editContextField)
        return FieldBox(editContextField, id)
    }

    /**
     * Same pattern as the edit-context field: built with the publisher, then subscribed to it
     * before being wrapped.
     */
    fun createContextActivationField(contextEntity: ContextEntity,
                                     id: Int, publisher: Change.Publisher): FieldBox {
        val activationField = ActivationField(contextEntity, publisher)
        publisher.subscribe(activationField)
        return FieldBox(activationField, id)
    }

    /**
     * The compound condition field works on the AllConditions object it is given and is registered
     * on the publisher like the other context fields.
     */
    fun createContextConditionField(allConditions: AllConditions,
                                    id: Int, publisher: Change.Publisher): FieldBox {
        val compound = CompoundField(allConditions, publisher)
        publisher.subscribe(compound)
        return FieldBox(compound, id)
    }


    fun createEditScheduleField(scheduleEntity: ScheduleEntity, id: Int, isSubscribed: Boolean): FieldBox {
        val editScheduleField = EditScheduleField()
        editScheduleField.setData(scheduleEntity, isSubscribed)
        return FieldBox(editScheduleField, id)
    }

    /**
     * The realm is used both to build the field and inside the check predicate. The predicate
     * captures the task and queries DataStorage each time a check is attempted, so a child
     * completed after creation is taken into account.
     */
    fun createEditTaskField(realm: Realm, taskEntity: TaskEntity, id: Int, isSubscribed: Boolean): FieldBox {
        val editTaskField = EditTaskField(realm)
        editTaskField.setData(taskEntity, isSubscribed)
        // A task may be checked only when none of its children is still open
        editTaskField.setOnCheck { !DataStorage.hasNotCompletedChildren(realm, taskEntity.id()) }
        return FieldBox(editTaskField, id)
    }

    fun createPathField(realm: Realm, taskEntity: TaskEntity, boxEntity: BoxEntity, id: Int): FieldBox {
        // Forwards with a null parent task.
        return createPathField(realm, taskEntity, null, boxEntity, id)
    }

    /**
     * Only a non-null parent box reaches saveBox; a null selection leaves the saved box as it was.
     */
    fun createPathField(realm: Realm, taskEntity: TaskEntity, parentTask: TaskEntity?, boxEntity: BoxEntity, id: Int): FieldBox {
        val pathField = PathField(realm)
        pathField.setData(boxEntity, taskEntity, parentTask)
        pathField.setOnChangeListener(object : PathField.OnChangeListener {
            override fun onParentChanged(entity: BoxEntity?) {
                if (entity != null) {
                    pathField.saveBox(entity)
                }
            }
        })
        return FieldBox(pathField, id)
    }

    /**
     * Box-only variant for fields with no task: setData gets just the box, and the same non-null
     * rule applies when the parent changes.
     */
    fun createPathField(realm: Realm, boxEntity: BoxEntity, id: Int): FieldBox {
        val pathField = PathField(realm)
        pathField.setData(boxEntity)
        pathField.setOnChangeListener(object : PathField.OnChangeListener {
            override fun onParentChanged(entity: BoxEntity?) {
                if (entity != null) {
                    pathField.saveBox(entity)
                }
            }
        })
        return FieldBox(pathField, id)
    }

    /**
     * Each listener callback writes one schedule property: the template's regular value, the
     * starting date (through setStarting, which also takes the realm) and the reminder type.
     */
    fun createRepeatLogicField(activity: Activity?,
                               realm: Realm, scheduleEntity: ScheduleEntity,
                               id: Int): FieldBox {
        val repeatLogicField = RepeatLogicField()
        repeatLogicField.setData(activity, scheduleEntity)
        repeatLogicField.setOnChangeListener(object : RepeatLogicField.OnChangeListener {
            override fun onTemplateChanged(template: RepeatTemplate?) {
                // A null template stores null, which clears repeatRegular rather than keeping the
                // previous value.
                scheduleEntity.repeatRegular = template?.regular
            }

            override fun onStartingChanged(date: MlDate?) {
                scheduleEntity.setStarting(realm, date)
            }

            override fun onSetReminderType(reminderType: ReminderType) {
                // The reminder type chosen in the repeat field is stored in the schedule's
                // huReminder.
                scheduleEntity.huReminder = reminderType
            }
        })
        return FieldBox(repeatLogicField, id)
    }

    /**
     * Read-only setup: the field gets the schedule, and no change listener is attached here.
     */
    fun createExclusion(entity: ScheduleEntity, id: Int) : FieldBox {
        val exclusionField = ExclusionField()
        exclusionField.setData(entity)
        return FieldBox(exclusionField, id)
    }

    /**
     * Like the exclusion field, this only loads the schedule into the field and attaches nothing.
     */
    fun createPreviewField(entity: ScheduleEntity, id: Int) : FieldBox {
        val previewField = PreviewField()
        previewField.setData(entity)
        return FieldBox(previewField, id)
    }

    fun createDueDateField(taskEntity: TaskEntity, id: Int,
                           isSubscribed: Boolean, date: MlDate?, onDelete: () -> Unit) : FieldBox {
        // The flag is set before the values are read, so the entity counts as having a due date as
        // soon as the field exists, even if both date and time are still null.
        if (!taskEntity.isDueDatePresent) {
            taskEntity.isDueDatePresent = true
        }
        val dueDateField = DueDateField()
        val dueDate = taskEntity.dueDate
        val dueTime = taskEntity.dueTime
        // The date argument is passed separately from the stored dueDate and dueTime, so the
        // caller can give the field a second date besides the entity's own values.
        dueDateField.setData(dueDate, dueTime, isSubscribed, date)
        dueDateField.setOnChangeListener(object : DueDateField.OnChangeListener {
            override fun onSetDate(date: MlDate?) {
                taskEntity.dueDate = date
            }

            override fun onSetTime(time: MlTime?) {
                // A null time is stored as MlTime(0), so while the field exists, clearing the time
                // leaves a non-null zero time. onDelete below stores null instead.
                taskEntity.dueTime = time ?: MlTime(0)
            }

            override fun onDelete() {
                taskEntity.dueDate = null
                taskEntity.dueTime = null
                taskEntity.isDueDatePresent = false
                onDelete.invoke()
            }
        })
        return FieldBox(dueDateField, id)
    }

    fun createOffsetField(scheduleEntity: ScheduleEntity, id: Int,
                          position: Int, onDelete: () -> Unit) : FieldBox {
        // As with tasks, the flag becomes true as soon as the offset field is built.
        if (!scheduleEntity.isDueDatePresent) {
            scheduleEntity.isDueDatePresent = true
        }
        val offsetField = OffsetField()
        offsetField.setData(scheduleEntity, position)
        offsetField.setOnChangeListener(object : OffsetField.OnChangeListener {
            // Each property is written only when it differs. For example, a template with a new
            // offset but the same time writes only dueDateOffset. The post to the add/edit
            // schedule happens on every call, even for a null template, which clears both offset
            // and time.
            override fun onSetTemplate(template: DueTemplate?) {
                val offset = template?.offset
                if (scheduleEntity.dueDateOffset != offset) {
                    scheduleEntity.dueDateOffset = offset
                }
                val time = template?.time
                if (!Utils.compareObjects(scheduleEntity.dueTime, time)) {
                    scheduleEntity.dueTime = time
                }
                Post.setDueTemplateToAddEditSchedule(template)
            }

            override fun onDelete() {
                // Keep the entity's listener as it was before the field was removed
                val listener = scheduleEntity.onChangeListener
                scheduleEntity.isDueDatePresent = false
                scheduleEntity.dueDateOffset = null
                scheduleEntity.dueTime = null
                // The caller's onDelete runs between saving and restoring the listener, so any
                // listener it sets on the entity is replaced by the saved one on the next line.
                onDelete.invoke()
                scheduleEntity.onChangeListener = listener
                // A template with both constructor arguments null is posted instead of null, so
                // receivers get an empty template after a delete.
                Post.setDueTemplateToAddEditSchedule(DueTemplate(null, null))
            }
        })
        return FieldBox(offsetField, id)
    }

    fun createHideUntilField(activity: Activity?,
                             taskEntity: TaskEntity, id: Int,
                             isSubscribed: Boolean, onDelete: () -> Unit) : FieldBox {
        // Marks hide-until as present before reading the date, time and reminder that seed the
        // field.
        if (!taskEntity.isHideUntilPresent) {
            taskEntity.isHideUntilPresent = true
        }
        val hideUntilField = HideUntilField()
        val hideUntilDate = taskEntity.hideUntilDate
        val hideUntilTime = taskEntity.hideUntilTime
        val reminder = taskEntity.huReminder
        hideUntilField.setData(activity, hideUntilDate, hideUntilTime, reminder, isSubscribed)
        hideUntilField.setOnChangeListener(object : HideUntilField.OnChangeListener {
            override fun onSetDate(date: MlDate?) {
                taskEntity.hideUntilDate = date
            }

            override fun onSetTime(time: MlTime?) {
                // A null time becomes MlTime(0), the same value onDelete stores, so the hide-until
                // time is never set to null by this field.
                taskEntity.hideUntilTime = time ?: MlTime(0)
            }

            override fun onSetReminderType(reminderType: ReminderType) {
                taskEntity.huReminder = reminderType
            }

            override fun onDelete() {
                taskEntity.hideUntilDate = null
                taskEntity.hideUntilTime = MlTime(0)
                taskEntity.isHideUntilPresent = false
                // Deleting also resets the reminder to NOT_SET, so a re-added field does not bring
                // back the old reminder.
                taskEntity.huReminder = ReminderType.NOT_SET
                onDelete.invoke()
            }
        })
        return FieldBox(hideUntilField, id)
    }

    fun createPriorityField(taskEntity: TaskEntity, id: Int, onDelete: () -> Unit) : FieldBox {
        if (!taskEntity.isPriorityPresent) {
            taskEntity.isPriorityPresent = true
        }
        val priorityField = PriorityField()
        // The field shows the stored priority, which is PRIORITY_NOT_SET right after a delete.
        priorityField.setData(taskEntity.priority)
        priorityField.setOnChangeListener(object : PriorityField.OnChangeListener {
            override fun onSet(priority: Int) {
                taskEntity.priority = priority
            }

            override fun onDelete() {
                // Removing the priority resets it to PRIORITY_NOT_SET along with clearing the flag,
                // so a later re-add starts from there rather than the last chosen value.
                taskEntity.priority = TaskEntity.PRIORITY_NOT_SET
                taskEntity.isPriorityPresent = false
                onDelete.invoke()
            }
        })
        return FieldBox(priorityField, id)
    }

    /**
     * Schedule version of the task priority factory: the same flag handling and reset, with writes
     * going to the schedule.
     */
    fun createPriorityField(scheduleEntity: ScheduleEntity, id: Int, onDelete: () -> Unit) : FieldBox {
        if (!scheduleEntity.isPriorityPresent) {
            scheduleEntity.isPriorityPresent = true
        }
        val priorityField = PriorityField()
        priorityField.setData(scheduleEntity.priority)
        priorityField.setOnChangeListener(object : PriorityField.OnChangeListener {
            override fun onSet(priority: Int) {
                scheduleEntity.priority = priority
            }

            override fun onDelete() {
                // Same reset as for tasks: priority returns to PRIORITY_NOT_SET when the field is
                // removed.
                scheduleEntity.priority = TaskEntity.PRIORITY_NOT_SET
                scheduleEntity.isPriorityPresent = false
                onDelete.invoke()
            }
        })
        return FieldBox(priorityField, id)
    }

    fun createContextField(activity: Activity?, realm: Realm,
                           taskEntity: TaskEntity, id: Int, position: Int,
                           queryContext: ContextEntity?, onDelete: () -> Unit) : FieldBox {
        if (!taskEntity.isContextsPresent) {
            taskEntity.isContextsPresent = true
        }
        // A non-null queryContext makes the field start with only that one context instead of the
        // task's stored list. The task's contexts are not changed until onSet fires. For example,
        // opening with a query context C shows just C even if the task has two contexts.
        val list =
                if (queryContext != null) {
                    listOf(queryContext)
                } else {
                    taskEntity.contexts
                }
        val contextField = ContextField(realm)
        val contextReminder = taskEntity.contextReminder
        // isContextsPresent was forced to true above, so the field always receives true here.
        contextField.setData(activity, list, contextReminder, taskEntity.isContextsPresent, position)
        contextField.setOnChangeListener(object : ContextField.OnChangeListener {
            override fun onSet(contexts: List<ContextEntity>) {
                // The incoming list is copied into a new RealmList, and each onSet replaces the
                // task's whole context list rather than adding to it.
                val realmList = RealmList<ContextEntity>()
                realmList.addAll(contexts)
                taskEntity.setContexts(realmList)
            }

            override fun onSetReminderType(reminderType: ReminderType) {
                taskEntity.contextReminder = reminderType
            }

            override fun onDelete() {
                // Deleting stores an empty RealmList, not null, and resets the context reminder to
                // NOT_SET.
                taskEntity.contexts = RealmList()
                taskEntity.isContextsPresent = false
                taskEntity.contextReminder = ReminderType.NOT_SET
                onDelete.invoke()
            }
        })
        return FieldBox(contextField, id)
    }

    /**
     * Schedule variant: always starts from the schedule's stored contexts, because it has no query
     * override.
     */
    fun createContextField(activity: Activity?,
                           realm: Realm, scheduleEntity: ScheduleEntity,
                           id: Int, position: Int,
                           onDelete: () -> Unit) : FieldBox {
        if (!scheduleEntity.isContextsPresent) {
            scheduleEntity.isContextsPresent = true
        }
        val contextField = ContextField(realm)
        val list = scheduleEntity.contexts
        val contextReminder = scheduleEntity.contextReminder
        contextField.setData(activity, list, contextReminder, scheduleEntity.isContextsPresent, position)
        contextField.setOnChangeListener(object : ContextField.OnChangeListener {
            override fun onSet(contexts: List<ContextEntity>) {
                // The whole context list is replaced by a fresh RealmList copy on every change.
                val realmList = RealmList<ContextEntity>()
                realmList.addAll(contexts)
                scheduleEntity.setContexts(realmList)
            }

            override fun onSetReminderType(reminderType: ReminderType) {
                scheduleEntity.contextReminder = reminderType
            }

            override fun onDelete() {
                scheduleEntity.contexts = RealmList()
                scheduleEntity.isContextsPresent = false
                scheduleEntity.contextReminder = ReminderType.NOT_SET
                onDelete.invoke()
            }
        })
        return FieldBox(contextField, id)
    }

    /**
     * The note field is seeded with the current note, which may be null, plus its position.
     */
    fun createNoteField(taskEntity: TaskEntity, id: Int, position: Int, onDelete: () -> Unit) : FieldBox {
        if (!taskEntity.isNotePresent) {
            taskEntity.isNotePresent = true
        }
        val noteField = NoteField()
        val note = taskEntity.note
        noteField.setData(note, position)
        noteField.setOnChangeListener(object : NoteField.OnChangeListener {
            override fun onTextChanged(text: CharSequence) {
                // Every text change is stored right away as a String, so the entity follows each
                // keystroke.
                taskEntity.note = text.toString()
            }

            override fun onDelete() {
                // Deleting stores null rather than an empty string and clears the present flag
                // before calling the caller's onDelete.
                taskEntity.note = null
                taskEntity.isNotePresent = false
                onDelete.invoke()
            }
        })
        return FieldBox(noteField, id)
    }

    fun createNoteField(scheduleEntity: ScheduleEntity, id: Int, position: Int, onDelete: () -> Unit) : FieldBox {
        if (!scheduleEntity.isNotePresent) {
            scheduleEntity.isNotePresent = true
        }
        val noteField = NoteField()
        // Schedule version of the note field: the same seeding, live updates and delete behavior
        // as for tasks.
        noteField.setData(scheduleEntity.note, position)
        noteField.setOnChangeListener(object : NoteField.OnChangeListener {
            override fun onTextChanged(text: CharSequence) {
                scheduleEntity.note = text.toString()
            }

            override fun onDelete() {
                scheduleEntity.note = null
                scheduleEntity.isNotePresent = false
                onDelete.invoke()
            }
        })
        return FieldBox(noteField, id)
    }
}
