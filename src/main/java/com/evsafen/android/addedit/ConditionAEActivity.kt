/*
 * Provides the add/edit screen for a condition, with swipe-to-close turned off. Each activity
 * result goes to ConditionAEPresenter: a "conditionJson" extra is handled as an add/edit result,
 * and otherwise the compound condition is refreshed.
 */
package com.evsafen.android.addedit

import android.content.Intent
import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.entities.ConditionEntity

open class ConditionAEActivity : BaseAddEditActivity<ConditionAEPresenter, ConditionEntity>()
{
    override var hasSwipeToClose = false

    override val addTitle = getResString(R.string.info_title_condition_add)
    override val editTitle = getResString(R.string.info_title_condition_edit)


    override fun createPresenter() = ConditionAEPresenter(this)


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        val conditionJson = data?.getStringExtra("conditionJson")

        // This branch also runs when data is null, so any result without JSON only triggers a
        // refresh.
        if (conditionJson == null)
            presenter?.refreshCompound()
        else
        {
            presenter?.handleAddEditResult(resultCode, conditionJson)
            presenter?.onChange()
        }
    }
}
