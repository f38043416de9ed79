/*
 * Add/edit screen for schedules. It gives the base activity its add and edit titles and a
 * presenter built around this activity. In edit state it adds a delete action to the action bar,
 * which runs the presenter's delete inside uiCoroutine.
 */
package com.evsafen.android.addedit

import android.os.Bundle
import android.view.View
import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.widgets.actionbar.MlActionBar

open class ScheduleAEActivity : BaseAddEditActivity<ScheduleAEPresenter, ScheduleEntity>() {

    override val addTitle: String = getResString(R.string.info_title_schedule_add)
    override val editTitle: String = getResString(R.string.info_title_schedule_edit)

    override fun createPresenter() = ScheduleAEPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null presenter makes this comparison false, so the delete action is left out in that
        // case as well as when adding.
        if (presenter?.state == AddEditState.EDIT) {
            findViewById<MlActionBar>(R.id.appBar).initMenu(
                getResString(R.string.info_action_delete_schedule) to { _: View -> uiCoroutine { presenter?.delete() } }
            )
        }
    }
}
