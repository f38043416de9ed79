/*
 * Routes clicks on a completed-tasks row's icon area to the bound element's callback.
 */
package com.evsafen.android.tasks.holders

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.R
import com.evsafen.android.models.list.CompletedTasksElement
import android.view.View

class CompletedTasksViewHolder(root: View) : RecyclerView.ViewHolder(root) {

    /**
     * Non-null type: a layout lacking this id makes construction throw.
     */
    private val hitZone: LinearLayout = itemView.findViewById(R.id.iconHitZone)

    fun bind(element: CompletedTasksElement) {
        hitZone.setOnClickListener {
            element.onIconClick()
        }
    }
}
