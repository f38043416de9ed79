/*
 * Contract the add/edit presenters use to drive their screen. It covers the field list and its
 * layout, visibility toggles, the keyboard, alerts, menus, the cancel and deletion dialogs,
 * closing with a result, and access to permissions. deletionDialog suspends until the user picks
 * an option.
 */
package com.evsafen.android.addedit

import android.content.Intent
import android.view.MenuItem

import com.evsafen.android.addedit.fields.FieldRootLayout.FieldBox
import com.evsafen.android.permissions.PermissionManager
import com.evsafen.android.widgets.dialogs.CoroutineDeletionDialog

interface IBaseAEView : IAEView {
    val data: Intent?

    fun setChangeStarVisibility(visible: Boolean)

    fun changeFieldsContainerHeight(height: Int)

    fun showKeyboard()

    fun close(resultCode: Int? = null, data: Intent? = null)

    fun addField(field: FieldBox)

    fun redrawFields()

    fun setMoreFieldsVisibility(visible: Boolean)

    fun showCancelDialog(onDiscard: () -> Unit, onSave: () -> Unit)

    suspend fun deletionDialog(msgResId: Int): CoroutineDeletionDialog.Result

    fun alert(message: String)

    fun showMoreMenu(menuId: Int, activeItems: BooleanArray, onItemSelected: (MenuItem) -> Boolean)

    val permissionManager: PermissionManager

}
