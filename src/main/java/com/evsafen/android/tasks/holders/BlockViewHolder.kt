/*
 * Binds a block row: shows the element's name and sets the row height from its hidden flag;
 * subclasses call this bind first, then add their own wiring.
 */
package com.evsafen.android.tasks.holders

import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.R
import com.evsafen.android.extensions.getResDimen
import com.evsafen.android.models.list.BlockElement

open class BlockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val name: TextView? = itemView.findViewById(R.id.name)
    val layoutBlock: LinearLayout? = itemView.findViewById(R.id.layout_block)

    open fun bind(blockElement: BlockElement) {

        name?.text = blockElement.name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            name?.letterSpacing = 0.1245f
        }

        // Hidden blocks collapse to zero height instead of being removed
        layoutBlock?.run {
            // The cast holds only while layoutBlock is the row's root in a RecyclerView; otherwise
            // it throws ClassCastException.
            val params = layoutParams as RecyclerView.LayoutParams
            params.height = if (blockElement.isHidden) 0 else
                getResDimen(R.dimen.holder_block_height).toInt()
            // Reassigning the params makes the view apply the new height.
            layoutParams = params
        }
    }

    companion object
}
