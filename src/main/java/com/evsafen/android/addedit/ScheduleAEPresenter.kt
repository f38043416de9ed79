/*
 * Drives the add/edit screen for a schedule. It builds the field list from the working copy
 * `changedEntity`, records overlap flags that arrive as bus events, and checks and writes edits
 * inside a Realm transaction before running the reminders algorithm. `realEntity` is a copy of the
 * stored schedule taken outside Realm. The target box comes from `boxId` first, then from the
 * stored schedule's box, then from the default box. `create` registers the presenter on the event
 * bus and `destroy` unregisters it, so the two calls must be paired.
 */
package com.evsafen.android.addedit

import android.app.Activity
import android.view.MenuItem

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.addedit.fields.OverlapEvent
import com.evsafen.android.addedit.fields.required.EditScheduleField
import com.evsafen.android.addedit.fields.required.PathField
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.realmTransaction
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.reminders.ReminderType
import com.evsafen.android.reminders.RemindersAlgorithm
import com.evsafen.android.utils.FieldsUtils
import com.evsafen.android.utils.Utils
import com.evsafen.android.widgets.dialogs.CoroutineDeletionDialog

import io.realm.Realm

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScheduleAEPresenter(v: IBaseAEView): BaseAddEditPresenter<ScheduleEntity>(v) {

    /**
     * These flags are set by `handleUpdateOverlap`. While either one is true, `applyChanges`
     * refuses to save.
     */
    private var mOffsetOverlapped: Boolean = false
    private var mRepeatLogicOverlapped: Boolean = false

    /**
     * This is null when `entityId` is null or when no schedule is stored under that id.
     */
    override val realEntity: ScheduleEntity? =
            withRealm { realm -> originalRealmSchedule(realm)?.createNonRealmCopy() }

    override val newEntity: ScheduleEntity = ScheduleEntity.createInitial()

    /**
     * The integer passed inside each builder is the field's position (0, 1, 2, 4 and 8 here). The
     * two lists differ only in the flag given to `editScheduleField`.
     */
    override val requiredFields: List<FieldRootLayout.FieldBox> = when (state) {
        AddEditState.ADD ->  listOf(editScheduleField(true), pathField(), repeatLogicField(),
                previewField(), exclusionField())
        AddEditState.EDIT -> listOf(editScheduleField(false), pathField(), repeatLogicField(),
                previewField(), exclusionField())
    }

    override val fieldsMenu: Int = R.menu.menu_fields_schedule

    /**
     * The lambda returns true only when the item id maps to a field. Any other id adds nothing and
     * returns false.
     */
    override val fieldsMenuOnItemClick: (MenuItem) -> Boolean = { item ->
        val addedField = when (item.itemId) {
            R.id.action_field_notes -> { notesField(true) }
            R.id.action_field_priority -> { priorityField() }
            R.id.action_field_context -> { contextsField(true) }
            R.id.action_field_offset -> { offsetField(true) }
            else -> null
        }
        addedField?.let { view.addField(it) }
        addedField != null
    }

    fun originalRealmSchedule(realm: Realm): ScheduleEntity? {
        return entityId?.let { DataStorage.getScheduleById(realm, it) }
    }

    /**
     * A stored schedule with no box, or a new schedule without `boxId`, falls back to the default
     * box.
     */
    fun box(realm: Realm): BoxEntity {
        return if (boxId == null) {
            originalRealmSchedule(realm)?.box
                    ?: DataStorage.getDefaultBox(realm)
        } else {
            DataStorage.getBoxById(realm, boxId)
        }
    }

    /**
     * Each event overwrites only the flag for its own type, so repeat-logic and offset overlaps
     * are tracked independently.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleUpdateOverlap(event: OverlapEvent) {
        when (event.type) {
            OverlapEvent.Type.REPEAT_LOGIC -> { mRepeatLogicOverlapped = event.value }
            OverlapEvent.Type.OFFSET -> { mOffsetOverlapped = event.value }
        }
    }

    /**
     * The row is deleted only on `Success`, and the view then closes with 102. If the stored
     * schedule is missing, the deletion does nothing but the view still closes.
     */
    suspend fun delete() {
        when (view.deletionDialog(R.string.info_title_delete_schedule)) {
            CoroutineDeletionDialog.Result.Success -> {
                realmTransaction({ realm ->
                    originalRealmSchedule(realm)?.deleteFromRealm()
                })
                closeViewWithResult(102)
            }
            CoroutineDeletionDialog.Result.Cancel -> {
                // do nothing
            }
        }
    }


    /**
     * This rebuilds optional fields for values the entity already holds, passing false, whereas
     * the menu passes true. The offset field depends on `isDueDatePresent`.
     */
    override fun createOptionalFields(): List<FieldRootLayout.FieldBox> {
        return ArrayList<FieldRootLayout.FieldBox>().apply {
            if (changedEntity.isDueDatePresent)
                add(offsetField(false))
            if (changedEntity.isPriorityPresent)
                add(priorityField())
            if (changedEntity.isContextsPresent)
                add(contextsField(false))
            if (changedEntity.isNotePresent)
                add(notesField(false))
        }
    }

    /**
     * When a builder takes an `add` flag, true maps to 0 and false maps to 1, as in the calls
     * below.
     */
    fun editScheduleField(add: Boolean) : FieldRootLayout.FieldBox {
        return FieldsUtils.createEditScheduleField(changedEntity, 0, add)
    }

    fun pathField() : FieldRootLayout.FieldBox {
        return withRealm { FieldsUtils.createPathField(it, box(it), 1) }
    }

    fun repeatLogicField() : FieldRootLayout.FieldBox {
        return withRealm { FieldsUtils.createRepeatLogicField(view as? Activity, it, changedEntity, 2) }
    }

    fun offsetField(add: Boolean) : FieldRootLayout.FieldBox {
        return FieldsUtils.createOffsetField(changedEntity, 3, if (add) 0 else 1) {
            updateMoreVisibility()
        }
    }

    fun previewField() : FieldRootLayout.FieldBox {
        return FieldsUtils.createPreviewField(changedEntity, 4)
    }

    fun priorityField() : FieldRootLayout.FieldBox {
        return FieldsUtils.createPriorityField(changedEntity, 5) { updateMoreVisibility() }
    }

    fun contextsField(add: Boolean) : FieldRootLayout.FieldBox {
        return withRealm { FieldsUtils.createContextField(view as Activity, it,
                changedEntity, 6, if (add) 0 else 1) {
            updateMoreVisibility()
        } }
    }

    fun notesField(add: Boolean) : FieldRootLayout.FieldBox {
        return FieldsUtils.createNoteField(changedEntity, 7, if (add) 0 else 1) { updateMoreVisibility() }
    }

    fun exclusionField() : FieldRootLayout.FieldBox {
        return FieldsUtils.createExclusion(changedEntity, 8)
    }

    /**
     * The entries are in the order offset, priority, contexts, notes. Each entry is active only
     * while its value is absent, so each optional field can be added once.
     */
    override val fieldsMenuActiveItems: BooleanArray get() = booleanArrayOf(
            !changedEntity.isDueDatePresent,
            !changedEntity.isPriorityPresent,
            !changedEntity.isContextsPresent,
            !changedEntity.isNotePresent)

    /**
     * This returns the first matching field among the current fields, or null if none has been
     * built.
     */
    fun getMEditField() : EditScheduleField? {
        return fields.map { it.field }.filterIsInstance<EditScheduleField>().firstOrNull()
    }

    fun getMPathField() : PathField? {
        return fields.map { it.field }.filterIsInstance<PathField>().firstOrNull()
    }

    /**
     * When the initial hide-until reminder is `NOT_SET`, a change is reported if the reminder
     * differs from the settings default. If it matches the default, the entities are compared
     * while ignoring that reminder. Any other initial reminder defers to the base check.
     */
    override fun getHaveChanges(): Boolean {
        val reminderChanged = if (changedEntity.huReminder != settings.defaultReminder)
            true else !changedEntity.equalsWithoutHideUntilReminder(initialEntity)

        val alarmsChanged = when (initialEntity.huReminder) {
            ReminderType.NOT_SET -> reminderChanged
            else -> super.getHaveChanges()
        }

        val pathBox = getMPathField()?.box
        // With no path field, the box counts as unchanged. Otherwise the chosen box's id is
        // compared with the id resolved by `box`.
        val pathBoxChanged = if (pathBox != null) pathBox.id() != withRealm { realm -> box(realm).id() } else false
        return alarmsChanged || pathBoxChanged
    }

    /**
     * The checks run in order: title, overlaps, then notification permission. The first failure
     * returns false and nothing is written.
     */
    override suspend fun applyChanges(): Boolean {
        if (changedEntity.title.isBlank()) {
            view.alert(getResString(R.string.warning_message_enter_schedule_text))
            getMEditField()?.focus()
            return false
        }

        if (mRepeatLogicOverlapped || mOffsetOverlapped) {
            view.alert(getResString(R.string.warning_message_overlap_fab))
            return false
        }

        if (changedEntity.hasActiveReminder()) {
            val granted = view.permissionManager.permissionGateway(
                    setOf(CrossPlatformPermission.NOTIFICATIONS),
                    getResString(R.string.info_action_reminders_notification_permission_intro),
                    getResString(R.string.info_action_reminders_notification_permission_notnow)
            )
            if (!granted) {
                return false
            }
            // The usage flag is recorded only after permission has been granted.
            view.permissionManager.setPermissionUsageFlag(CrossPlatformPermission.NOTIFICATIONS, true)
        }

        realmTransaction({ realm ->
            val box = getMPathField()?.box ?: DataStorage.getDefaultBox(realm)
            when (state) {
                AddEditState.ADD -> applyChangesAdd(realm, box)
                AddEditState.EDIT -> applyChangesEdit(realm, box)
            }
        })

        // This runs only after the transaction call returns, so it sees the written data.
        RemindersAlgorithm.run()
        return true
    }

    fun applyChangesAdd(realm: Realm, box: BoxEntity) {
        // For a new schedule, `maxclusion` starts at `starting`.
        changedEntity.maxclusion = changedEntity.starting

        // The requested position is honoured only when both `entityPosition` and a path-field box
        // exist. Otherwise -1 forces an append. For example, a box holding 3 schedules accepts
        // positions 0 to 2, and position 3 appends.
        val position = if (entityPosition != null && getMPathField()?.box != null) entityPosition!! else -1

        if (position in 0..(box.schedules.size - 1)) {
            box.addSchedule(realm, position, changedEntity)
        } else {
            box.addSchedule(realm, changedEntity)
        }

        // The entity is placed into the box first and then copied into or updated in Realm.
        changedEntity.copyToRealmOrUpdateChangedFields(realm)
    }

    fun applyChangesEdit(realm: Realm, box: BoxEntity) {
        // If no stored schedule exists, the method returns and nothing is changed.
        val realmSchedule = originalRealmSchedule(realm) ?: return
        val oldBox = realmSchedule.box
        // This is captured before `updateFieldsWith` overwrites the stored repeat settings.
        val repeatChanged = changedEntity.repeatRegular != realmSchedule.repeatRegular

        realmSchedule.updateFieldsWith(changedEntity)

        // Moving a schedule removes it from the old box before adding it to the new one, so it is
        // not listed in both.
        if (oldBox != box) {
            oldBox?.removeSchedule(realmSchedule)
            box.addSchedule(realm, realmSchedule)
        }

        // delete all earlier-calculated exclusions if repeating logic changes

        if (repeatChanged) {
            // `toList` snapshots the exclusions first, so deleting them does not alter the
            // collection being iterated. `maxclusion` is then reset and recomputed.
            realmSchedule.exclusions?.toList()?.forEach { it.deleteFromRealm() }
            realmSchedule.maxclusion = realmSchedule.starting
            realmSchedule.checkMaxclusion(realm)
        }
    }

    override fun create() {
        super.create()
        Utils.registerEventBus(this)
        // If no path field is present yet, no listener is attached.
        getMPathField()?.setStarOnChangeListener(changeListener)
    }

    override fun destroy() {
        // This unregisters before the base teardown, mirroring the order used in `create`.
        Utils.unregisterEventBus(this)
        super.destroy()
    }

    override fun resume() {
        // Focus is moved only for a new schedule. Editing keeps the current focus.
        if (state == AddEditState.ADD) {
            getMEditField()?.focus()
        }
    }
}
