/*
 * Drives the add/edit screen for a context. It loads a detached copy of the stored context, or
 * starts from a fresh one, builds the name, activation and optional condition fields, and keeps
 * the context's condition tree as a mutable Compound root. Field edits reach onChange through
 * changePublisher, which writes the root back into conditionEntity and redraws the view, while
 * results from the nested condition editor arrive through handleAddEditResult. applyChanges
 * validates the input, then stores the condition tree and the context in two Realm transactions
 * and reruns reminders and the context checker. delete asks for confirmation before removing the
 * context and its unattached conditions.
 */
package com.evsafen.android.addedit

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.AllConditions
import com.evsafen.android.addedit.fields.FieldRootLayout.FieldBox
import com.evsafen.android.addedit.fields.required.EditContextField
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.realmTransaction
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.models.entities.ConditionEntity
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.logics.Condition
import com.evsafen.android.models.logics.Condition.Compound
import com.evsafen.android.models.logics.Condition.Location
import com.evsafen.android.models.logics.isActiveStraight
import com.evsafen.android.models.logics.ConditionParser
import com.evsafen.android.reminders.RemindersAlgorithm
import com.evsafen.android.services.BackgroundService
import com.evsafen.android.utils.Change
import com.evsafen.android.utils.FieldsUtils
import com.evsafen.android.utils.Post
import com.evsafen.android.widgets.dialogs.CoroutineDeletionDialog

import io.realm.Realm

class ContextAEPresenter(v: IBaseAEView) : BaseAddEditPresenter<ContextEntity>(v), Change.Subscriber {

    /**
     * Snapshot of the root compound, taken when rootCondition is first read; getHaveChanges
     * compares the current tree against it.
     */
    var initialRootCondition = Condition.Compound(Compound.Operation.AND, emptyList())

    /**
     * Read once at construction as a detached copy, so edits never touch the stored object; null
     * when entityId is null or no context has that id.
     */
    private val realContext: ContextEntity? = withRealm { originalRealmContext(it)?.createNonRealmCopy() }

    override val realEntity: ContextEntity? get() = realContext

    private val newContext: ContextEntity = ContextEntity.createInitial()

    override val newEntity: ContextEntity get() = newContext

    fun originalRealmContext(realm: Realm): ContextEntity? =
            entityId?.let { DataStorage.getContextById(realm, it) }

    /**
     * Detached copy of the edited context's root condition, or a new initial entity when it has
     * none; all tree edits go through this copy until applyChanges stores them.
     */
    val conditionEntity by lazy { changedEntity.rootCondition?.createNonRealmCopy() ?: ConditionEntity.createInitial() }
    /**
     * Falls back to an empty AND compound when the stored data is not a Compound; that fallback
     * reaches conditionEntity.data only on the next onChange.
     */
    val rootCondition by lazy {
        (conditionEntity.data as? Compound ?: Compound(Compound.Operation.AND, emptyList())).apply {
            initialRootCondition = copy()
        }
    }

    /**
     * Subscribes this presenter, so every change published by the fields calls onChange.
     */
    private val changePublisher: Change.Publisher = Change.Publisher().also { it.subscribe(this) }

    /**
     * Built at construction with positions 0 and 1; the optional condition field takes position 2.
     */
    private val requiredFieldBoxes: List<FieldBox> = listOf(headerField(), activationField())

    fun refreshCompound() {
        (changedEntity.rootCondition?.data as? Compound)?.also { rootCondition.nestedConditions = it.nestedConditions }
    }

    override fun onChange() {
        // The tree is written back first so that getHaveChanges and the redraw both see the latest
        // conditions.
        conditionEntity.data = rootCondition
        view.redrawFields()
        changeListener.onChange()
    }

    override val requiredFields: List<FieldBox> get() = requiredFieldBoxes

    override fun createOptionalFields(): List<FieldBox> {
        return mutableListOf<FieldBox>().also { list ->
            if (!changedEntity.manualMode)
                list += conditionField()
        }
    }

    override fun getHaveChanges(): Boolean =
            super.getHaveChanges() || (initialRootCondition != conditionEntity.data && !changedEntity.manual)

    fun headerField(): FieldBox = FieldsUtils.createEditContextField(changedEntity, conditionEntity, 0, false, changePublisher)

    fun activationField(): FieldBox = FieldsUtils.createContextActivationField(changedEntity, 1, changePublisher)

    fun conditionField(): FieldBox = FieldsUtils.createContextConditionField(
            AllConditions.from(rootCondition), 2, changePublisher)

    // Result codes: 100 - added, 101 - edited, 102 - deleted
    fun handleAddEditResult(resultCode: Int, conditionJson: String) {
        // Unparsable JSON leaves the tree untouched. Edit (101) replaces the entry with the same
        // id at its old position and is ignored if no id matches; delete (102) removes by
        // id.
        ConditionParser.fromFullJson(conditionJson)?.also { condition ->
            rootCondition.apply {
                val list = nestedConditions.toMutableList()
                when (resultCode) {
                    100 -> list += condition
                    // Example: ids [a, b, c] and an edited b give [a, b', c]; an unknown id leaves
                    // the list as it was.
                    101 -> list.indexOfFirst { it.id == condition.id }.takeIf { it != -1 }?.also { i ->
                        list.removeAt(i)
                        list.add(i, condition)
                    }
                    102 -> list.removeAll { it.id == condition.id }
                }
                nestedConditions = list
            }
        }
    }

    override suspend fun applyChanges(): Boolean {
        // Checks run in this order, and each failure alerts and returns false before anything is
        // written: duplicate name, then empty name (focusing the name field), then an automatic
        // context with no conditions.
        if (withRealm { DataStorage.isNameExists(it, changedEntity.id(), changedEntity.name) }) {
            view.alert(R.string.warning_message_name_exists.getResString())
            return false
        } else if (changedEntity.name.isEmpty()) {
            view.alert(R.string.warning_message_context_name_empty.getResString())
            mEditField?.focus()
            return false
        } else if (!changedEntity.manualMode && rootCondition.nestedConditions.isEmpty()) {
            view.alert(R.string.warning_message_context_empty_condition.getResString())
            return false
        }

        // The tree is stored first so the next transaction can look up the root entity by
        // rootCondition.id and attach it to the context.
        realmTransaction { realm -> updateConditionEntities(realm, rootCondition) }

        realmTransaction { realm ->
            changedEntity.rootCondition = DataStorage.getConditionById(realm, rootCondition.id)
            val appEntity = DataStorage.getAppEntity(realm)

            when (state) {
                AddEditState.ADD -> {
                    changedEntity.copyToRealmOrUpdateChangedFields(realm)

                    // A missing or out-of-range position appends. With 3 contexts, a null position
                    // or 5 appends at the end, while 1 inserts at index 1.
                    val pos = entityPosition ?: -1

                    if (pos < 0 || appEntity.contexts.size <= pos)
                        appEntity.addContext(realm, changedEntity)
                    else
                        appEntity.addContext(realm, pos, changedEntity)
                }
                AddEditState.EDIT -> {
                    // Editing updates the stored context in place rather than adding a new one.
                    originalRealmContext(realm)?.updateFieldsWith(changedEntity)
                }
                else -> {
                }
            }

            //Clear unattached conditionEntities
            DataStorage.deleteUnattachedConditions(realm)
        }

        // Reminders and the context checker are rerun so the saved context takes effect right
        // away.
        RemindersAlgorithm.run()
        BackgroundService.contextChecker?.onTick()

        return true
    }

    /**
     * The first EditContextField among the shown fields, or null when there is none.
     */
    val mEditField: EditContextField?
        get() = fields.map { it.field }.filterIsInstance<EditContextField>().firstOrNull()

    /**
     * Creates entities for the whole subtree, storing each child before its parent; entity ids are
     * taken from the conditions.
     */
    fun createAllConditionEntities(realm: Realm, condition: Condition): ConditionEntity {
        return ConditionEntity().apply {
            id = condition.id
            data = condition

            if (condition is Compound)
                condition.nestedConditions.forEach {
                    createAllConditionEntities(realm, it)
                }

            realm.copyToRealm(this)
        }
    }

    /**
     * Updates the stored entity with the same id and recurses into its children, creating any
     * subtree that is not stored yet. Only Location conditions that already have an entity also
     * get their current activity and a check timestamp recorded.
     */
    fun updateConditionEntities(realm: Realm, condition: Condition): ConditionEntity {
        val contextCondition = DataStorage.getConditionById(realm, condition.id)

        return if (contextCondition != null) {
            contextCondition.run {
                data = condition

                if (condition is Compound)
                    condition.nestedConditions.forEach {
                        updateConditionEntities(realm, it)
                    }

                if (condition is Location) {
                    lastCheckActivity = isActiveStraight(condition)
                    lastCheckTimestamp = MlDateTime.now().timeStamp
                }

                realm.copyToRealmOrUpdate(this)
            }
        } else {
            createAllConditionEntities(realm, condition)
        }
    }

    override fun resume() {
        // Only a new context gets the name field focused on resume.
        if (state == AddEditState.ADD)
            mEditField?.focus()
    }

    suspend fun delete() {
        // A context reported as in use gets a different warning text.
        val msg = withRealm { realm ->
            if (DataStorage.isUsed(realm, changedEntity.id())) R.string.info_message_delete_used_context
            else R.string.info_message_delete_context
        }

        val dialogResult = view.deletionDialog(msg)
        if (dialogResult == CoroutineDeletionDialog.Result.Success) {
            realmTransaction { realm ->
                val id: String = initialEntity.id()

                DataStorage.deleteContext(realm, id)
                // Conditions left unattached by the deletion are removed in the same transaction.
                DataStorage.deleteUnattachedConditions(realm)
                Post.deleteContext(id)

                BackgroundService.contextChecker?.onTick()
            }
                    // 102 is the same code handleAddEditResult treats as deleted.
                    closeViewWithResult(102)
        } else if (dialogResult == CoroutineDeletionDialog.Result.Cancel) {

        }
    }
}
