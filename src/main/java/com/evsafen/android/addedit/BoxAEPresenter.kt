/*
 * Prepares and saves lists (boxes) for the add/edit screen; edits go to changedEntity and reach
 * Realm only in applyChanges or delete. applyChanges refuses an empty name, then in one
 * transaction either inserts a new box into the app's box list or writes the changes back to the
 * stored box. delete picks a message by whether the box is empty and asks through a dialog. If
 * confirmed, it removes the box with its tasks and schedules and closes with result 102.
 */
package com.evsafen.android.addedit

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.addedit.fields.required.EditBoxField
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.copy
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.realmTransaction
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.utils.FieldsUtils
import com.evsafen.android.widgets.dialogs.CoroutineDeletionDialog
import io.realm.Realm

class BoxAEPresenter(v: IBaseAEView) : BaseAddEditPresenter<BoxEntity>(v)
{
    override val editResult = 104

    override fun createOptionalFields() = listOf<FieldRootLayout.FieldBox>()


    /**
     * This is read in its own Realm scope and turned into a non-Realm copy. It is null when
     * entityId is null or no box has that id.
     */
    override val realEntity = withRealm { originalRealmBox(it)?.createNonRealmCopy() }
    override val newEntity  = BoxEntity.createInitial()


    fun originalRealmBox(realm: Realm) : BoxEntity? = entityId?.let { DataStorage.getBoxById(realm, it) }


    override val requiredFields = listOf(FieldsUtils.createEditBoxField(changedEntity, 0, true))


    /**
     * This is the first EditBoxField among the screen's fields, or null if there is none.
     */
    val mEditField: EditBoxField?
        get() = fields.map { it.field }.filterIsInstance<EditBoxField>().firstOrNull()


    override suspend fun applyChanges(): Boolean
    {
        val name =  changedEntity.getName()

        // With an empty name the method alerts, focuses the name field and returns false, so
        // nothing is written.
        if (name.isEmpty())
        {
            view.alert(getResString(R.string.warning_message_enter_list_name))

            mEditField?.focus()
            return false
        }

        realmTransaction {
            val appEntity = DataStorage.getAppEntity(it)

            when (state)
            {
                AddEditState.ADD ->
                {
                    it.copyToRealm(changedEntity)
                    val pos = entityPosition ?: -1

                    // A missing or out-of-range position appends the box. For example, with 3
                    // boxes, pos -1 or pos 5 appends, while pos 1 inserts at index 1.
                    if (pos < 0 || appEntity.boxes.size <= pos)
                         appEntity.addBox(it, changedEntity)
                    else appEntity.addBox(it, pos, changedEntity)
                }
                AddEditState.EDIT ->
                {
                    // The current default is cleared first so only one default remains. If this
                    // box already was the default, the update below sets the flag again.
                    if (changedEntity.isDefault())
                        DataStorage.getDefaultBox(it).let {
                            it.setDefault(false)
                        }

                    originalRealmBox(it)?.updateFieldsWith(changedEntity)
                }
            }
        }


        return true
    }


    fun isDefault() = changedEntity.isDefault()

    /**
     * This changes only the in-memory copy; the flag is stored when applyChanges runs.
     */
    fun setDefault() = changedEntity.setDefault(true)


    suspend fun delete() = withRealm {
        // The withRealm result, a string resource id, becomes the deletion dialog's message.
        if (DataStorage.isBoxEmpty(it, changedEntity.id())) R.string.info_message_delete_empty_box
        else                                                R.string.info_message_delete_box
    }.let { view.deletionDialog(it) }.let { when (it)
        {
            CoroutineDeletionDialog.Result.Success ->
            {
                realmTransaction {
                    // The box is looked up by initialEntity's id, and !! throws if it is no longer
                    // stored.
                    val box = DataStorage.getBoxById(it, initialEntity.id())!!
                    // Tasks (each with its subtasks) and schedules of the list are removed along with it
                    box.tasks.copy().forEach { task -> DataStorage.deleteTask(it, task.id(), DataStorage.EmptyChangeListener()) }
                    val schedules = box.schedules.copy().filter{it.isValid}
                    schedules.forEach{it.deleteFromRealm()}
                    // The box is removed last, after its tasks and schedules.
                    box.deleteFromRealm()
                }
                closeViewWithResult(102)
            }
            // On cancel nothing is deleted and the screen stays open.
            CoroutineDeletionDialog.Result.Cancel -> {}
        }
    }


    override fun resume()
    {
        // Only a new list gets focus on its name field.
        if (state == AddEditState.ADD)
            mEditField?.focus()
    }
}
