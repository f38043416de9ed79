/*
 * Provides the add/edit screen for a list (a BoxEntity), with the titles and a BoxAEPresenter
 * plugged into the shared add/edit base. In edit mode it adds two action-bar entries that call the
 * presenter to delete the list or mark it as default, and it disables both when the list is
 * already the default.
 */
package com.evsafen.android.addedit

import android.os.Bundle
import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.widgets.actionbar.MlActionBar

open class BoxAEActivity : BaseAddEditActivity<BoxAEPresenter, BoxEntity>()
{
    override val addTitle  = getResString(R.string.info_title_list_add)
    override val editTitle = getResString(R.string.info_title_list_edit)


    override fun createPresenter() = BoxAEPresenter(this)


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Adding a new list has nothing to delete or mark yet, so the menu is built only when
        // editing.
        if (presenter?.state != AddEditState.EDIT)
            return

        // delete() is a suspend function because it waits on a dialog, so it has to run inside a
        // UI coroutine.
        findViewById<MlActionBar>(R.id.appBar).initMenu(getResString(R.string.info_action_delete_list) to { _ -> uiCoroutine { presenter?.delete() } },
                        getResString(R.string.info_action_set_as_default_list) to { _ -> presenter?.setDefault() })

        // The default list can be neither deleted nor set as default again
        if (presenter?.isDefault() == true)
            for (menuItem in findViewById<MlActionBar>(R.id.appBar).menuItems)
                menuItem.isEnabled = false
    }
}
