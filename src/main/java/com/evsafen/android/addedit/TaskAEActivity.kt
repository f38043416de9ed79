/*
 * Add/edit screen for tasks, built the same way as the schedule screen. Its presenter is a
 * TaskAEPresenter, and in edit state it adds a delete-task action whose click runs the presenter's
 * delete inside uiCoroutine.
 */
package com.evsafen.android.addedit

import android.os.Bundle
import android.view.View
import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.widgets.actionbar.MlActionBar

open class TaskAEActivity : BaseAddEditActivity<TaskAEPresenter, TaskEntity>() {

    override val addTitle: String = getResString(R.string.info_title_task_add)
    override val editTitle: String = getResString(R.string.info_title_task_edit)

    override fun createPresenter() = TaskAEPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The delete action appears only when editing. With a null presenter the comparison is
        // false and no menu is set.
        if (presenter?.state == AddEditState.EDIT) {
            findViewById<MlActionBar>(R.id.appBar).initMenu(
                getResString(R.string.info_action_delete_task) to { _: View -> uiCoroutine { presenter?.delete() } }
            )
        }
    }
}
