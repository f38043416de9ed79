/*
 * Drives the add/edit screen for a task, which may be a stored task, a virtual occurrence of a
 * schedule, or a new task built from launch defaults. Lookups against Realm are repeated on each
 * call through originalRealmTask and originalRealmSchedule, so every helper takes the Realm it
 * runs in. Saving goes through applyChanges: title check, an optional notification permission
 * prompt, then one realmTransaction that calls addTask or editTask, and finally
 * RemindersAlgorithm.run. The box and parent chosen in the path field decide where the task is
 * placed on both add and edit.
 */
package com.evsafen.android.addedit

import android.app.Activity
import android.view.MenuItem

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.addedit.fields.required.EditTaskField
import com.evsafen.android.addedit.fields.required.PathField
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.realmTransaction
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.models.logics.DueTemplate
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.reminders.ReminderType
import com.evsafen.android.reminders.RemindersAlgorithm
import com.evsafen.android.utils.FieldsUtils
import com.evsafen.android.widgets.dialogs.CoroutineDeletionDialog

import io.realm.Realm
import io.realm.RealmList

class TaskAEPresenter(v: IBaseAEView)
    : BaseAddEditPresenter<TaskEntity>(v) {

    /**
     * A virtual occurrence is rebuilt from its schedule for selectedDate. Otherwise this is a
     * non-Realm copy of the stored task, or null when there is no entityId or the lookup finds
     * nothing.
     */
    override val realEntity: TaskEntity? = withRealm {
        if (isVirtual)
            TaskEntity.createFromSchedule(originalRealmSchedule(it), selectedDate)
        else
            originalRealmTask(it)?.createNonRealmCopy()
    }

    /**
     * Starts from initial values plus the launch hide-until date/time and star. It gets a single
     * context only when context() returns one, which needs a contextId, a non-EDIT state and a
     * non-virtual entry.
     */
    override val newEntity: TaskEntity = TaskEntity.createInitial().apply {
        this.hideUntilDate = huDate
        huTime?.let { this.hideUntilTime = it }
        this.isStarred = this@TaskAEPresenter.starred
        withRealm { context(it) }?.let { context ->
            this.isContextsPresent = true
            this.contexts = RealmList<ContextEntity>().apply { add(context) }
        }
    }

    fun originalRealmTask(r: Realm): TaskEntity? =
            entityId?.let { DataStorage.getTaskById(r, it) }

    fun originalRealmSchedule(r: Realm): ScheduleEntity? =
            entityId?.let { DataStorage.getScheduleById(r, it) }

    /**
     * An explicit boxId returns its lookup directly and skips the default fallback. In the other
     * branches a missing box falls back to the default box.
     */
    fun box(r: Realm): BoxEntity {
        val default = DataStorage.getDefaultBox(r)
        val entity = when {
            isVirtual      -> originalRealmSchedule(r)?.box
            boxId != null  -> return DataStorage.getBoxById(r, boxId)
            else           -> originalRealmTask(r)?.box
        }
        return entity ?: default
    }

    /**
     * Yields a context only when creating a new, non-virtual task; editing never preselects one.
     */
    fun context(r: Realm): ContextEntity? {
        val id = contextId
        return if (id != null && state != AddEditState.EDIT && !isVirtual)
            DataStorage.getContextById(r, id) else null
    }

    /**
     * A parentId that resolves wins over the stored task's own parent.
     */
    fun parent(r: Realm): TaskEntity? {
        val candidate = parentId?.let { DataStorage.getTaskById(r, it) }
        if (candidate != null) return candidate
        return originalRealmTask(r)?.parentTask
    }

    /**
     * A virtual occurrence is always treated as an edit, so saving goes through editTask, which
     * excludes that date from its schedule.
     */
    override val state: AddEditState get() =
            if (isVirtual) AddEditState.EDIT else super.state

    override val requiredFields: List<FieldRootLayout.FieldBox> =
            mutableListOf(editTaskField(true), pathField())

    /**
     * Only attributes already present get a field. Contexts also get one when adding with a preset
     * contextId.
     */
    override fun createOptionalFields(): List<FieldRootLayout.FieldBox> {
        val mFields = ArrayList<FieldRootLayout.FieldBox>()
        if (changedEntity.isDueDatePresent() ) mFields += dueDateField(false)
        if (changedEntity.isHideUntilPresent()) mFields += hideUntilDateField(false)
        if (changedEntity.isPriorityPresent() ) mFields += priorityField()
        if (changedEntity.isContextsPresent || state == AddEditState.ADD && contextId != null) mFields += contextsField(false)
        if (changedEntity.isNotePresent()     ) mFields += notesField(false)
        return mFields
    }

    override val fieldsMenu: Int = R.menu.menu_fields_task

    /**
     * Returns true only for a recognized item id, so the click counts as handled just when a field
     * was added.
     */
    override val fieldsMenuOnItemClick: (MenuItem) -> Boolean = {
        val field: FieldRootLayout.FieldBox? = when (it.itemId) {
            R.id.om_due          -> dueDateField(true)
            R.id.om_hide_until -> hideUntilDateField(true)
            R.id.om_priority     -> priorityField()
            R.id.om_context      -> contextsField(true)
            R.id.om_note         -> notesField(true)
            else -> null
        }
        field?.run { view.addField(this) }
        field != null
    }

    /**
     * The dialog title follows this precedence: virtual, then hidden children, then no children,
     * then subtask. For virtual entries hasNoChildren is false without querying Realm.
     */
    suspend fun delete() {
        val hasNoChildren = !isVirtual &&
                withRealm { !DataStorage.hasChild(it, changedEntity.id()) }
        val resultDelete = view.deletionDialog(when {
            isVirtual ->
                R.string.info_title_dialog_delete_virtual
            hasHiddenChildren ->
                R.string.info_title_dialog_delete_hidden_subtask
            hasNoChildren ->
                R.string.info_title_dialog_delete_task
            else -> R.string.info_title_dialog_delete_subtask
        })

        if (resultDelete == CoroutineDeletionDialog.Result.Success) {

            // A virtual occurrence is never deleted as a record. Instead its date is added to the
            // schedule as an exclusion.
            realmTransaction {
                if (isVirtual) {
                    originalRealmSchedule(it)?.removeThisVirtualEntry(it)
                } else {
                    originalRealmTask(it)?.deleteFromRealm()
                }
            }
            closeViewWithResult(102)
        } else if (resultDelete == CoroutineDeletionDialog.Result.Cancel) {
            // ignore/cancel
        }
    }

    fun editTaskField(focus: Boolean) = withRealm {
        FieldsUtils.createEditTaskField(it, changedEntity, 0, focus)
    }

    /**
     * The virtual branch passes no parent to the path field, while stored tasks pass parent(it).
     */
    fun pathField(): FieldRootLayout.FieldBox = if (isVirtual) {
        withRealm {
            FieldsUtils.createPathField(it, changedEntity, box(it), 1)
        }
    } else {
        withRealm {
            FieldsUtils.createPathField(it, changedEntity, parent(it), box(it), 1)
        }
    }

    /**
     * Each optional field calls updateMoreVisibility after its value changes, so the "more" menu
     * stays in step with fieldsMenuActiveItems.
     */
    fun dueDateField(add: Boolean) =
            FieldsUtils.createDueDateField(changedEntity, 2, add, selectedDate) {
                updateMoreVisibility()
            }

    fun hideUntilDateField(add: Boolean) =
            FieldsUtils.createHideUntilField(view as? Activity, changedEntity, 3, add) {
                updateMoreVisibility()
            }

    fun priorityField() =
            FieldsUtils.createPriorityField(changedEntity, 4) {
                updateMoreVisibility()
            }

    fun contextsField(add: Boolean) = withRealm {
        FieldsUtils.createContextField(view as Activity, it, changedEntity,
                5, if (add) 0 else 1, context(it)) {
            updateMoreVisibility()
        }}

    fun notesField(add: Boolean) =
            FieldsUtils.createNoteField(changedEntity, 6,
                    if (add) 0 else 1) {
                updateMoreVisibility()
            }

    /**
     * Entries follow the same order as the cases in fieldsMenuOnItemClick. An item stays enabled
     * only while its attribute is absent, so a field cannot be added twice.
     */
    override val fieldsMenuActiveItems: BooleanArray get() = booleanArrayOf(
            !changedEntity.isDueDatePresent(),
            !changedEntity.isHideUntilPresent(),
            !changedEntity.isPriorityPresent(),
            !changedEntity.isContextsPresent,
            !changedEntity.isNotePresent()
    )

    /**
     * Read from the current field list on every access. This is null until a matching field is in
     * fields.
     */
    val mEditField: EditTaskField? get() =
        fields.map { it.field }.filterIsInstance<EditTaskField>().firstOrNull()

    val mPathField : PathField? get() =
        fields.map { it.field }.filterIsInstance<PathField>().firstOrNull()

    /**
     * Counts as changed when a reminder goes from NOT_SET to a non-default value, when any
     * non-reminder attribute differs, or when the path field picks another box or parent. For
     * example, huReminder going from NOT_SET to settings.defaultReminder alone is not a change. A
     * null path field or picked parent gives null, which counts as unchanged.
     */
    override fun getHaveChanges(): Boolean = withRealm { realm ->
        val huReminderChanged = changedEntity.huReminder != initialEntity.huReminder
        val contextReminderChanged = changedEntity.contextReminder != initialEntity.contextReminder
        val remindersWillBeAdded =
                (huReminderChanged && changedEntity.huReminder != settings.defaultReminder
                    && initialEntity.huReminder == ReminderType.NOT_SET) ||
                (contextReminderChanged && changedEntity.contextReminder != settings.defaultReminder
                        && initialEntity.contextReminder == ReminderType.NOT_SET)

        val mightRepeatChange = !changedEntity.equalsWithoutReminders(initialEntity)

        val hasDifferentBox = mPathField?.box?.let { it.id() != box(realm).id() }
        val hasDifferentParent = mPathField?.parentTask?.let {it.id() != parent(realm)?.id() }

        remindersWillBeAdded || mightRepeatChange || hasDifferentBox == true ||
                hasDifferentParent == true
    }

    /**
     * A blank title aborts with an alert and returns false before anything is written.
     */
    override suspend fun applyChanges(): Boolean {
        if (changedEntity.title.isBlank()) {
            view.alert(getResString(R.string.warning_message_enter_task_text))
            mEditField?.focus()
            return false
        }

        // The permission answer only sets the usage flag. Saving continues whether or not it was
        // granted.
        if (changedEntity.hasActiveReminder()) {
            val granted = view.permissionManager.permissionGateway(
                    setOf(CrossPlatformPermission.NOTIFICATIONS),
                    introText = getResString(
                            R.string.info_action_reminders_notification_permission_intro),
                    notNowText = getResString(R.string.info_action_reminders_notification_permission_notnow))
            if (granted) view.permissionManager.setPermissionUsageFlag(
                    CrossPlatformPermission.NOTIFICATIONS, true)
        }

        // One timestamp is shared by lastModification, lastCompletion and the schedule's
        // completion so they match exactly. isNowCompleted is true only for a not-completed to
        // completed transition.
        val currentTime = MlDateTime.now().timeStamp
        val isNowCompleted =
                !initialEntity.isCompleted && changedEntity.isCompleted

        realmTransaction {
            changedEntity.lastModification = currentTime
            if (isNowCompleted) changedEntity.lastCompletion = currentTime
            when (state) {
                AddEditState.ADD  -> addTask(it)
                AddEditState.EDIT -> editTask(it, isNowCompleted, currentTime)
                else -> {}
            }
        }

        // Runs after the transaction has committed, so the reminder pass sees the saved task.
        RemindersAlgorithm.run()
        return true
    }

    fun addTask(r: Realm) {

        val default = DataStorage.getDefaultBox(r)
        val box = mPathField?.box
        val parent = mPathField?.parentTask
        // The launch position is kept only when the path field chose a box or parent. -1 means
        // append.
        val position = entityPosition?.let { position ->
            if (box != null || parent != null) position
            else                               null
        } ?: -1

        // Example: entityPosition 3, a box holding 5 tasks and no parent inserts at index 3, while
        // a box with 2 tasks appends. If the parent belongs to another box, the task is appended
        // to the chosen box and the position is ignored.
        val noParent = box != null && parent == null
        val parentBelongsToDifferentBox = box != null && parent != null &&
                box != DataStorage.findBox(r, parent)
        if (noParent || parentBelongsToDifferentBox) {
            val insertingBox = box ?: default
            val boxTasks = insertingBox.tasks
            if (position >= 0 && boxTasks.size > position
                    && !parentBelongsToDifferentBox) {

                insertingBox.addTask(r, position, changedEntity)
            } else insertingBox.addTask(r, changedEntity)

        }
        else if (parent != null) {
            if (position != -1) parent.addChildOrUpdate(r, position, changedEntity)
            else                parent.addChildOrUpdate(r, changedEntity)
        }

        // Depth is computed after attaching, so it reflects the new container before the copy into
        // Realm.
        changedEntity.depthLevel = DataStorage.getNestedLevel(r, changedEntity.id())
        changedEntity.copyToRealmOrUpdateChangedFields(r)

        // The local flag makes the first-task analytics event fire only once.
        if (!appLocalStorage.wasFirstTaskCreated) {
            appLocalStorage.wasFirstTaskCreated = true
            analytics.logFirstTaskCreation()
        }
    }

    /**
     * A virtual entry is first detached from its schedule for this date. The schedule's
     * lastCompletion is stamped if the task was just completed.
     */
    fun editTask(r: Realm, isNowCompleted: Boolean, currentTime: Long) {
        if (isVirtual) {
            val schedule = originalRealmSchedule(r)
            schedule?.removeThisVirtualEntry(r)
            if (isNowCompleted) schedule?.lastCompletion = currentTime
        }
        changedEntity.copyToRealmOrUpdateChangedFields(r)

        // Re-read as the managed object so box and parent relations can be changed inside this
        // transaction.
        val savedTask = DataStorage.getTaskById(r, changedEntity.id())

        val originalBox = savedTask?.box
        val newBox = mPathField?.box
        val originalParent  = savedTask?.parentTask

        // A task materialized from a schedule is appended to the chosen box. A stored task moves
        // only when the box differs: it leaves its old parent and box and is appended to the new
        // box.
        if (isVirtual) {
            newBox?.addTask(r, savedTask)
        } else if (newBox != null && newBox != originalBox)  {
            originalParent?.removeChild(savedTask)
            originalBox?.removeTask(savedTask)
            newBox?.addTask(r, savedTask)
        }

        // The saved task's depth is refreshed first, then every descendant is refreshed
        // recursively.
        savedTask.depthLevel = DataStorage.getNestedLevel(r, savedTask.id())
        fixChildrenDepth(changedEntity)
    }

    /**
     * The excluded date is the template's due date for selectedDate when the template is
     * non-empty, otherwise selectedDate itself.
     */
    fun ScheduleEntity.removeThisVirtualEntry(realm: Realm) {
        addExclusion(realm, DueTemplate(this).run {
            DataStorage.createExclusion(realm, let {
                if (!isEmpty()) getDueDate(selectedDate) else selectedDate
            })
        })
    }

    /**
     * Depth-first over all descendants. Each child's level is queried in its own withRealm call.
     */
    fun fixChildrenDepth(entity: TaskEntity) {
        entity.children.forEach { child ->
            child.depthLevel = withRealm { DataStorage.getNestedLevel(it, child.id()) }
            fixChildrenDepth(child)
        }
    }

    /**
     * Must follow super.create() because mPathField only exists once the fields have been built.
     */
    override fun create() {
        super.create()
        mPathField?.setStarOnChangeListener(changeListener)
    }

    /**
     * Only a new task gets title focus on resume, so editing does not force the keyboard up.
     */
    override fun resume() {
        if (state == AddEditState.ADD) mEditField?.focus()
    }
}
