/*
 * Extends the block row with a close control whose click listener comes from the element, when the
 * element is closable.
 */
package com.evsafen.android.tasks.holders

import android.view.View
import android.widget.LinearLayout
import com.evsafen.android.R
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.ClosableBlockElement

class ClosableBlockViewHolder(itemView: View) : BlockViewHolder(itemView) {

    private val layoutClose = itemView.findViewById<LinearLayout>(R.id.layout_close)

    override fun bind(blockElement: BlockElement) {
        super.bind(blockElement)
        (blockElement as? ClosableBlockElement)?.let {
            layoutClose?.setOnClickListener(it.onClose())
        }
    }
}
