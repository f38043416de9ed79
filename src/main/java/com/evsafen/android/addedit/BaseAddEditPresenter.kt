/*
 * Drives a generic add/edit screen for one entity. It reads launch options from the view's intent
 * extras, takes the stored entity (or a new one) as the baseline and edits a copy, whose change
 * listener refreshes the fields and shows the unsaved-changes star. Subclasses supply the
 * entities, the fields and applyChanges. Done, back, the cancel dialog and swipe-to-close all
 * decide through getHaveChanges, and a successful save closes the view with an intent carrying the
 * id and an add or edit code. create attaches the listener, so edits before it go unnoticed.
 */
package com.evsafen.android.addedit

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.makedonsky.widget.SwipeLayout
import com.evsafen.android.IAppLocalStorage
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.date.MlTime
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.models.entities.IEntity
import com.evsafen.android.models.entities.IOnChangeListener
import com.evsafen.android.models.logics.Condition
import com.evsafen.android.utils.IAnalytics
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.ToastUtils
import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class BaseAddEditPresenter<E : IEntity<E>>(v: IBaseAEView)
    : MvpPresenter<IBaseAEView>(v), KoinComponent {

    val appLocalStorage: IAppLocalStorage by inject()
    val analytics: IAnalytics by inject()
    val settings: IMainSettings by inject()
    /**
     * realEntity wins when non-null. This value is fixed at first access, while state rereads
     * realEntity every time.
     */
    val initialEntity by lazy { realEntity ?: newEntity }
    /**
     * getHaveChanges compares this copy with initialEntity using !=, so the entity type's equals
     * decides what counts as a change.
     */
    val changedEntity by lazy { initialEntity.createNonRealmCopy() }

    open val state get() = if (realEntity == null) AddEditState.ADD else AddEditState.EDIT

    abstract val newEntity: E
    abstract val realEntity: E?

    open val addResult : Int = 100
    open val editResult : Int = 101

    /**
     * Although lazy, it is first read by the property initializers below during construction, so
     * view.data must already be available then.
     */
    val mExtras: Bundle? by lazy { view.data?.extras }
    val entityId = mExtras?.getString("id", null)
    /**
     * This is -1 when extras exist without a position, and null only when there are no extras at
     * all.
     */
    val entityPosition : Int? = mExtras?.getInt("position", -1)
    val boxId = mExtras?.getString("boxId", null)
    val contextId = mExtras?.getString("contextId", null)
    val parentId = mExtras?.getString("parentId", null)
    val isVirtual = mExtras?.getBoolean("isVirtual", false) ?: false
    // Falls back to today when extras exist but carry no selected date
    val selectedDate: MlDate? = mExtras?.getLong("SelectedDate", -1)?.let {
        if (it != -1L) MlDateTime(it).mlDate else MlDate.today()
    }
    val huDate: MlDate? = mExtras?.getLong("hideUntilDate", -1)?.takeIf { it != -1L }?.let { MlDateTime(it).mlDate }
    val huTime: MlTime? = mExtras?.getInt("hideUntilTime", -1)?.takeIf { it != -1 }?.let { MlTime(it) }
    val hasHiddenChildren = mExtras?.getBoolean("hasHiddenChildren", false) ?: false
    val starred  = mExtras?.getBoolean("Starred", false) ?: false
    /**
     * A code of 0 means no condition, so it yields null instead of calling fromCode.
     */
    val conditionType: Condition.Type? = mExtras?.getInt("conditionType", 0)?.takeIf { it != 0 }?.let { Condition.Type.fromCode(it) }
    val conditionJson: String? = mExtras?.getString("conditionJson", null)
    open val showKeyboard: Boolean = mExtras?.getBoolean("ShowKeyboard", false) ?: false
    private var mClicked = false

    fun setConditionId(conditionId: String?) {}

    /**
     * Fires on each edit of changedEntity, so the star reflects the current diff. For example,
     * editing a field back to its initial value hides the star again.
     */
    val changeListener: IOnChangeListener = object : IOnChangeListener {
        override fun onChange() {
            val changed = getHaveChanges()
            setMStarred(changed)
            fields.refresh()
        }
    }

    abstract fun createOptionalFields(): List<FieldRootLayout.FieldBox>
    abstract val requiredFields: List<FieldRootLayout.FieldBox>

    open val fieldsMenu: Int = 0

    abstract suspend fun applyChanges(): Boolean

    /**
     * Rebuilt on every access, so createOptionalFields runs each time. Required fields come first
     * and optional ones follow.
     */
    val fields: List<FieldRootLayout.FieldBox> get() {
        val result = requiredFields.toMutableList()
        val optionalFields = createOptionalFields()
        result.addAll(optionalFields)
        return result
    }

    val sortedFields get() = fields.sortedBy { it.position }

    fun List<FieldRootLayout.FieldBox>.refresh() {
        for (field in this)
            field.field.refresh()
    }

    fun setMStarred(starred: Boolean) = view.setChangeStarVisibility(starred)

    fun getResult() = when (state) {
        AddEditState.ADD -> addResult
        AddEditState.EDIT -> editResult
    }

    /**
     * The id always comes from changedEntity. Subclasses can add extras in onClose before the view
     * closes.
     */
    fun closeViewWithResult(res: Int = getResult()) {
        val returnIntent = Intent()
        returnIntent.putExtra("id", changedEntity.id())
        returnIntent.putExtra("updateType", res)
        returnIntent.onClose()
        view.close(res, returnIntent)
    }

    open fun Intent.onClose() {}

    open fun create() {
        // Without extras there is nothing to edit, so the screen closes with no result and no
        // listener is attached.
        if (mExtras == null) {
            view.close()
            return
        }
        if (showKeyboard)
            view.showKeyboard()
        updateMoreVisibility()
        changedEntity.setOnChangeListener(changeListener)
    }

    override fun destroy() = ToastUtils.cancel()

    override fun back() {
        if (getHaveChanges())
            cancel()
        else
            view.close()
    }

    open fun getHaveChanges() = changedEntity != initialEntity

    fun cancel() {
        // The first callback discards the changes and the second saves them. If the changes have
        // vanished by then, the save path just returns and the view stays open.
        view.showCancelDialog({
            view.close()
        }, {
            uiCoroutine {
                val haveChanges = getHaveChanges()
                if (!haveChanges) return@uiCoroutine
                if (applyChanges())
                    closeViewWithResult()
            }
        })
    }

    fun done() {
        uiCoroutine {
            // The flag is set before applyChanges suspends, so a second tap cannot start a second
            // save. It resets only on failure, which allows a retry.
            if (mClicked) return@uiCoroutine
            mClicked = true
            if (applyChanges())
                closeViewWithResult()
            else
                mClicked = false
        }
    }

    open val fieldsMenuActiveItems = NO_ACTIVE_ITEMS
    open val fieldsMenuOnItemClick: (MenuItem) -> Boolean = NO_ACTION

    /**
     * With the default empty array, any() is false and the more button stays hidden.
     */
    fun updateMoreVisibility() = view.setMoreFieldsVisibility(fieldsMenuActiveItems.any { it })

    /**
     * Visibility is recomputed after each click, since the handler may enable or disable items.
     */
    fun more() = view.showMoreMenu(fieldsMenu, fieldsMenuActiveItems) {
        val res = fieldsMenuOnItemClick(it)
        updateMoreVisibility()
        res
    }

    val swipeToCloseListener: SwipeLayout.OnCloseListener = object : SwipeLayout.OnCloseListener {
        // Returns true only when nothing has changed. onCancel opens the same discard/save dialog
        // that back uses.
        override fun onCloseStart() = !getHaveChanges()
        override fun onClose() = view.close()
        override fun onCancel() = cancel()
    }

    companion object {
        private val NO_ACTIVE_ITEMS = booleanArrayOf()
        private val NO_ACTION = { _: MenuItem -> false }
    }
}
