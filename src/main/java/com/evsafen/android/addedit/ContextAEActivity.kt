/*
 * Screen for adding or editing a context entity, built on the shared add/edit base with its own
 * presenter. In edit mode it puts a delete action in the action bar, which calls the presenter's
 * delete inside a UI coroutine. When a child screen returns, a "conditionJson" extra is handed to
 * the presenter and flagged as a change; a result without it only refreshes the compound.
 */
package com.evsafen.android.addedit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.widgets.actionbar.MlActionBar

open class ContextAEActivity : BaseAddEditActivity<ContextAEPresenter, ContextEntity>() {

    override fun createPresenter() =
        ContextAEPresenter(
            this
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The delete entry is offered only when an existing context is being edited.
        if (presenter?.state == AddEditState.EDIT) {
            findViewById<MlActionBar>(R.id.appBar)
                .initMenu(
                    getResString(
                        R.string.info_action_delete_context
                    ) to { _: View ->
                        uiCoroutine {
                            presenter?.delete()
                        }
                    }
                )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled child screen leaves the presenter untouched.
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }

        val conditionJson = data?.getStringExtra(
            "conditionJson"
        )
        if (conditionJson == null) {
            presenter?.refreshCompound()
        } else {
            presenter?.handleAddEditResult(resultCode, conditionJson)
            // Called after the result is applied, so the change it reports includes the new
            // condition.
            presenter?.onChange()
        }
    }

    override val addTitle = getResString(R.string.info_title_context_add)
    override val editTitle = getResString(R.string.info_title_context_edit)
}
